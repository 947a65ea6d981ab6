/*
 * JSON array node: an ArrayList whose kind 1 sends it down the array branch of JsonMapper.convert.
 */
package dpdl.dpdlLibs.json;

import java.util.ArrayList;

public final class JsonArray<T> extends ArrayList<T> implements JsonValue {
    public JsonArray() {
    }

    @Override
    public final int getKind() {
        return 1;
    }
}
