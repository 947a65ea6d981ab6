/*
 * JSON object node: a HashMap from keys to child nodes, whose kind 0 selects the object branch of
 * JsonMapper.convert.
 */
package dpdl.dpdlLibs.json;

import java.util.HashMap;

public final class JsonObject<K, V> extends HashMap<K, V> implements JsonValue {
    public JsonObject() {
        super();
    }

    @Override
    public final int getKind() {
        return 0;
    }
}
