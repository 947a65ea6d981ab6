package dpdl.dpdlLibs.json;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes objects as JSON text. Objects that are not strings, numbers, booleans, maps, collections,
 * arrays or JSON nodes are written by their non-static fields, read up the class chain.
 */
final class JsonEncoder {
    ClassLoader classLoader;

    JsonEncoder() {
        this.classLoader = null;
    }

    /**
     * Appends the JSON text of object to output and returns it; a null output starts a new one.
     */
    StringBuilder encode(Object object, StringBuilder output) {
        if(output == null) {
            output = new StringBuilder();
        }

        if(object instanceof DpdlObject) {
            object = ((DpdlObject) object).getObject();
        }

        if(object == null) {
            output.append("null");
        }
        else if(object instanceof CharSequence || object instanceof Character || object instanceof JsonString) {
            quote(object.toString(), output);
        }
        else if(object instanceof Number || object instanceof Boolean || object instanceof JsonPrimitive) {
            output.append(object.toString());
        }
        else if(object instanceof Map) {
            Iterator entries = ((Map) object).entrySet().iterator();

            output.append('{');

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();

                quote(String.valueOf(entry.getKey()), output);
                output.append(':');
                encode(entry.getValue(), output);

                if(entries.hasNext()) {
                    output.append(',');
                }
            }

            output.append('}');
        }
        else if(object instanceof Collection) {
            Iterator values = ((Collection) object).iterator();

            output.append('[');

            while(values.hasNext()) {
                encode(values.next(), output);

                if(values.hasNext()) {
                    output.append(',');
                }
            }

            output.append(']');
        }
        else if(object.getClass().isArray()) {
            int length = Array.getLength(object);

            output.append('[');

            for(int i = 0; i < length; i++) {
                if(i > 0) {
                    output.append(',');
                }

                encode(Array.get(object, i), output);
            }

            output.append(']');
        }
        else {
            boolean first = true;

            output.append('{');

            for(Class type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for(Field field : type.getDeclaredFields()) {
                    if(Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }

                    try {
                        field.setAccessible(true);
                        Object value = field.get(object);

                        if(!first) {
                            output.append(',');
                        }

                        quote(field.getName(), output);
                        output.append(':');
                        encode(value, output);
                        first = false;
                    }
                    catch(Exception ex) {
                        throw new RuntimeException("error: unable to encode field " + field.getName() + " of " + type.getName(), ex);
                    }
                }
            }

            output.append('}');
        }

        return output;
    }

    private static void quote(String text, StringBuilder output) {
        output.append('"');

        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if(c == '"' || c == '\\') {
                output.append('\\').append(c);
            }
            else if(c == '\n') {
                output.append("\\n");
            }
            else if(c == '\r') {
                output.append("\\r");
            }
            else if(c == '\t') {
                output.append("\\t");
            }
            else if(c < 0x20) {
                output.append(String.format("\\u%04x", (int) c));
            }
            else {
                output.append(c);
            }
        }

        output.append('"');
    }
}
