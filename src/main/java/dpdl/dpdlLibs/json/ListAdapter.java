/*
 * Adapter for List targets: converts a JSON array into an ArrayList through JsonMapper.convert,
 * keeping the same element declaration.
 */
package dpdl.dpdlLibs.json;

import java.util.ArrayList;

final class ListAdapter extends TypeAdapter {
    private JsonMapper mapper;

    ListAdapter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final Object adapt(JsonValue object, String valueDecl) {
        return this.mapper.convert(object, ArrayList.class, valueDecl);
    }
}
