/*
 * Adapter for Set targets: converts a JSON array into a LinkedHashSet, which keeps the JSON
 * element order, through JsonMapper.convert.
 */
package dpdl.dpdlLibs.json;

import java.util.LinkedHashSet;

final class SetAdapter extends TypeAdapter {
    private JsonMapper mapper;

    SetAdapter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final Object adapt(JsonValue object, String valueDecl) {
        return this.mapper.convert(object, LinkedHashSet.class, valueDecl);
    }
}
