/*
 * Adapter for Map targets: builds a HashMap from a JSON object, converting each value to the type
 * named after the comma in the declaration.
 */
package dpdl.dpdlLibs.json;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class MapAdapter extends TypeAdapter {
    private JsonMapper mapper;

    MapAdapter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final Object adapt(JsonValue object, String valueDecl) {
        Map map = new HashMap();
        // java.util.Map<java.lang.String, java.util.List<java.lang.Integer>> gives
        // java.util.List<java.lang.Integer> as the value declaration and java.util.List as the
        // class to load. Keys stay strings whatever the declared key type. A null valueDecl throws
        // NullPointerException here.
        String valueTypeName = valueDecl.substring(valueDecl.indexOf(',') + 1, valueDecl.length() - 1).trim();
        valueDecl = valueTypeName;
        if(valueTypeName.indexOf('<') >= 0) {
            valueTypeName = valueTypeName.substring(0, valueTypeName.indexOf('<'));
        }

        JsonObject jsonObj = (JsonObject) object;
        Set<String> keys = jsonObj.keySet();

        for(String key : keys) {
            try {
                // An unknown value class is printed and that key is left out of the map.
                Object value = this.mapper.convert((JsonValue) jsonObj.get(key), Class.forName(valueTypeName, true, this.mapper.classLoader), valueDecl);

                if(value instanceof TypeRef) {
                    value = this.mapper.convert((JsonValue) jsonObj.get(key), ((TypeRef) value).getType(), valueDecl);
                }

                map.put(key, value);
            }
            catch(ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        return map;
    }
}
