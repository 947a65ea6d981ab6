/*
 * Converts a JSON object into a HashMap of script struct variables, choosing each value's Java
 * type from its JSON form. JsonMapper registers it for ScriptStruct, and Json.decode places the
 * returned map into a new ScriptStruct.
 */
package dpdl.dpdlLibs.json;

import java.util.HashMap;
import java.util.Set;

final class StructAdapter extends TypeAdapter {
    private JsonMapper mapper;

    StructAdapter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final Object adapt(JsonValue object, String valueDecl) {
        HashMap map = new HashMap();
        JsonObject jsonObj = null;

        jsonObj = (JsonObject) object;
        Set<String> keys = jsonObj.keySet();

        Object value = null;

        for(String key : keys) {
            // The "members" entry is converted but never stored.
            if(key.equals("members")) {
                // Loading ScriptStruct.class selects this adapter again, so nested members go
                // through the same conversion.
                valueDecl = "struct";

                try {
                    value = this.mapper.convert((JsonValue) jsonObj.get(key), Class.forName("dpdl.dpdlDpdlEngine.scripting.ScriptStruct", true, this.mapper.classLoader), valueDecl);

                    if(value instanceof TypeRef) {
                        this.mapper.convert((JsonValue) jsonObj.get(key), ((TypeRef) value).getType(), valueDecl);
                    }
                }
                catch(ClassNotFoundException ex) {
                    ex.printStackTrace();
                }

                // the members are converted but not stored in the map
                continue;
            }
            else {
                value = null;

                // Objects, arrays and strings are stored as this toString text and are not
                // converted further.
                String json = jsonObj.get(key).toString();
                JsonValue jsonValue = (JsonValue) jsonObj.get(key);

                // kind 3 is a primitive
                if(jsonValue.getKind() == 3 && !(json.equals("true") || json.equals("false"))) {
                    JsonPrimitive primitive = (JsonPrimitive) jsonValue;

                    // A literal without '.' or exponent is read as an Integer, or as a Long beyond the
                    // int range. "3" gives 3, and "3.0" and "1e3" give a Double.
                    if(json.indexOf('.') == -1 && json.indexOf('e') == -1 && json.indexOf('E') == -1) {
                        value = primitive.toType(Long.class);

                        // Keeps Long only when the value doesn't fit in an int: "42" gives Integer
                        // 42, while "3000000000" has intValue -1294967296, which differs, so it
                        // stays a Long. If toType returns null, value stays null.
                        if(value != null && ((Long) value).intValue() == (Long) value) {
                            value = ((Long) value).intValue();
                        }
                    }
                    else {
                        value = primitive.toType(Double.class);
                    }
                }
                else if(json.equals("true") || json.equals("false")) {
                    // Only the exact literals true and false reach this branch.
                    value = new Boolean(json);
                }
                else {
                    value = json;
                }
            }

            // Keys come from a map, so each key is stored once.
            map.put(key, value);
        }

        return map;
    }
}
