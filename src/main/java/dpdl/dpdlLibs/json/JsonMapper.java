/*
 * Parses JSON text into a tree of JsonValue nodes and maps such trees onto Java objects. nextToken
 * cuts text into one token at a time: a quoted string, a whole braced or bracketed block, a
 * separator or a bare literal. parseValue works recursively, parsing each block again from its own
 * text. convert first looks for an adapter registered for the exact target class; the List, Set,
 * Map and ScriptStruct adapters call back into convert. Otherwise objects are filled through
 * one-argument setters, while arrays and collections read their element type from a generic
 * declaration string resolved through classLoader.
 */
package dpdl.dpdlLibs.json;

import dpdl.dpdlDpdlEngine.scripting.ScriptStruct;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsonMapper<T> {
    /**
     * List of AdapterRegistry objects; convert uses the first one that has an adapter for the
     * exact target class. The constructor adds one.
     */
    private ArrayList entries;
    private JsonSettings settings;
    /**
     * Package-private so that Json and the adapters can set it or use it in Class.forName.
     */
    ClassLoader classLoader;

    public JsonMapper() {
        ArrayList registries = new ArrayList();
        AdapterRegistry registry = new AdapterRegistry();

        // Lookup is by exact class, so a concrete target such as ArrayList or HashMap skips these
        // adapters and goes through the generic branches of convert.
        registry.register(List.class, new ListAdapter(this));
        registry.register(Set.class, new SetAdapter(this));
        registry.register(Map.class, new MapAdapter(this));
        registry.register(ScriptStruct.class, new StructAdapter(this));

        registries.add(registry);

        this.entries = registries;
        this.settings = null;
        // Element classes named in declarations load through this library's loader until decode
        // sets the target's.
        this.classLoader = JsonMapper.class.getClassLoader();
    }

    // reads the next token of text starting at index into output and returns the index after it
    private static int nextToken(String text, int index, StringBuilder output) {
        // Clearing output lets callers reuse one builder. An empty output at return means no
        // token: either the end of the text or a closing '}' or ']'.
        output.setLength(0);
        int length = text.length();
        boolean scanning = true;

        while(scanning && index < length) {
            char ch = text.charAt(index);

            // A string token keeps its quotes and has its escapes resolved: the text "a\"b" yields
            // the output "a"b" with both outer quotes, and index ends just past the closing quote.
            // An unterminated string runs charAt past the end, and parseValue catches the
            // resulting exception.
            if(ch == '"') {
                output.append(ch);
                index += 1;

                while((ch = text.charAt(index)) != '"') {
                    if(ch != '\\') {
                        output.append(ch);
                    }
                    else {
                        // A backslash escape gives its character: \" becomes ", \n a line break,
                        // and u with four hex digits the character of that code.
                        index += 1;
                        ch = text.charAt(index);

                        if(ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(index + 1, index + 5), 16);
                            // Leaves index on the last hex digit, so the increment after the
                            // append moves past the whole escape.
                            index += 4;
                        }
                        else if("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }

                        output.append(ch);
                    }

                    index += 1;
                }

                output.append(ch);
                index += 1;
                scanning = false;
            }
            else if(ch == '{') {
                // level counts nesting outside strings, reaching 1 at the opening brace. The loop
                // stops on the '}' seen while level is 1, before that brace is counted, so the
                // text {"a":{"b":1}} comes back whole. Unbalanced braces run past the end and
                // throw.
                int level = 0;
                boolean inStr = false;

                while((ch = text.charAt(index)) != '}' || level != 1 || inStr) {
                    if(ch == '"') {
                        int escapeCount = 0;

                        // A quote toggles inStr only when preceded by an even number of
                        // backslashes, so \" inside a string doesn't end it but \\" does.
                        for(int j = index - 1; j >= 0 && text.charAt(j) == '\\'; j -= 1) {
                            escapeCount += 1;
                        }

                        if(escapeCount % 2 == 0) {
                            inStr = !inStr;
                        }
                    }

                    if(!inStr){
                        if(ch == '{' ) {
                            level += 1;
                        }
                        else if(ch == '}') {
                            level -= 1;
                        }
                    }

                    output.append(ch);
                    index += 1;
                }

                output.append(ch);
                index += 1;
                scanning = false;
            }
            else if(ch == '[') {
                // Same scan for brackets. Only '[' and ']' are counted, so braces inside an array
                // don't affect where it ends.
                int level = 0;
                boolean inStr = false;

                while((ch = text.charAt(index)) != ']' || level != 1 || inStr) {
                    if(ch == '"') {
                        int escapeCount = 0;

                        for(int j = index - 1; j >= 0 && text.charAt(j) == '\\'; j -= 1) {
                            escapeCount += 1;
                        }

                        if(escapeCount % 2 == 0) {
                            inStr = !inStr;
                        }
                    }

                    if(!inStr){
                        if(ch == '[' ) {
                            level += 1;
                        }
                        else if(ch == ']') {
                            level -= 1;
                        }
                    }

                    output.append(ch);
                    index += 1;
                }

                output.append(ch);
                index += 1;
                scanning = false;
            }
            else if(ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
                index += 1;
            }
            else if(ch == ':') {
                output.append(ch);
                index += 1;
                scanning = false;
            }
            else if(ch == ',') {
                output.append(ch);
                index += 1;
                scanning = false;
            }
            else if(ch == '}' || ch == ']') {
                scanning = false;
            }
            else {
                // Copies characters until the next one is ',', ']' or '}', or the text ends. For
                // "12,3" from 0 the output is "12" and the returned index is 2, on the comma.
                // Trailing spaces before the separator are copied too and are removed later by
                // trim.
                while(index < length) {
                    output.append(text.charAt(index));

                    if(
                            index + 1 < length &&
                                    (
                                        (ch = text.charAt(index + 1)) == ',' ||
                                        ch == ']' ||
                                        ch == '}'
                                    )
                    ) {
                        break;
                    }

                    index += 1;
                }

                index += 1;
                scanning = false;
            }
        }

        return index;
    }

    /**
     * Returns null for empty text and for any exception, after printing its stack trace;
     * whitespace-only text fails at charAt(0) and also gives null.
     */
    public static final JsonValue parseValue(String text, int index) {
        try {
            if(text.length() == 0) {
                return null;
            }

            // Characters are read from the trimmed text, so index must refer to the trimmed string.
            // Callers pass 0.
            String trimmed = text.trim();
            char first = trimmed.charAt(0);

            if(first == '{') {
                if(trimmed != null && trimmed.charAt(0) == '{') {
                    index += 1;
                    StringBuilder output = new StringBuilder();
                    JsonObject jsonObj = new JsonObject();

                    // Each round reads a key, the ':' token, the value token and then a separator.
                    // For {"a":1,"b":[2]} that gives "a", ":", "1", ","; then "b", ":", "[2]";
                    // then the closing '}' gives an empty token and ends the loop.
                    do {
                        int next = nextToken(trimmed, index, output);

                        // An empty object such as {} hits the closing brace at once and returns an
                        // empty JsonObject.
                        if(output.length() == 0) {
                            return jsonObj;
                        }

                        // An unquoted key throws, and the catch below turns the whole parse into
                        // null.
                        if(output.charAt(0) != '"') {
                            throw new RuntimeException("error: quotation required for: " + trimmed);
                        }

                        // Only the quotes are stripped; nextToken has already resolved escapes.
                        String key = output.substring(1, output.length() - 1);
                        // skips the ':' and reads the value
                        int afterValue = nextToken(trimmed, nextToken(trimmed, next, output), output);

                        // The value token's text is parsed again. A repeated key replaces the
                        // earlier value, as HashMap.put does.
                        jsonObj.put(key, parseValue(output.toString(), 0));
                        index = nextToken(trimmed, afterValue, output);
                    } while(output.length() != 0);

                    return jsonObj;
                }

                return null;
            }

            if(first == '[') {
                if(trimmed != null && trimmed.charAt(0) == '[') {
                    index += 1;
                    StringBuilder output = new StringBuilder();
                    JsonArray jsonArr = new JsonArray();

                    // Elements alternate with separator tokens; [] returns an empty JsonArray.
                    do {
                        int next = nextToken(trimmed, index, output);

                        if(output.length() == 0) {
                            return jsonArr;
                        }

                        jsonArr.add(parseValue(output.toString(), 0));
                        index = nextToken(trimmed, next, output);
                    } while(output.length() != 0);

                    return jsonArr;
                }

                return null;
            }

            // Escapes are resolved only by nextToken, so a string passed directly to parseValue
            // keeps its backslashes.
            if(first == '"') {
                return new JsonString(trimmed.substring(1, trimmed.length() - 1));
            }

            // Any other text, including numbers, true, false and null, becomes a JsonPrimitive of
            // the trimmed text without validation; "null" gives a node, not Java null.
            return new JsonPrimitive(trimmed);
        }
        catch(Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * valueDecl is the generic type text of the target, such as a setter parameter's type name,
     * and array or collection targets require it. Returns null for a null node, for kinds without
     * a branch and for any failure, which is printed.
     */
    public final Object convert(JsonValue v, Class<?> parseType, String valueDecl) {
        if(v == null) {
            return null;
        }

        try {
            TypeAdapter adapter = null;
            Iterator registries = this.entries.iterator();

            while(registries.hasNext()) {
                TypeAdapter registered = (TypeAdapter) ((AdapterRegistry) registries.next()).adapters.get(parseType);

                if(registered != null) {
                    adapter = registered;
                    break;
                }
            }

            if(adapter != null) {
                return adapter.adapt(v, valueDecl);
            }

            Iterator elements = null;
            int elementIndex = -1;
            Set<String> objKeys = null;
            String setName = null;
            JsonObject jsonObj = null;
            JsonArray jsonArr = null;
            Collection collection = null;
            Object result = null;

            switch(v.getKind()) {
                case 0 : // object
                    jsonObj = (JsonObject) v;
                    // Needs an accessible no-argument constructor; otherwise the exception is
                    // caught below and the result is null.
                    result = parseType.newInstance();

                    for(Field field : parseType.getFields()) {
                        field.getType();
                    }

                    objKeys = jsonObj.keySet();

                    for(String key : objKeys) {
                        Object node = jsonObj.get(key);
                        // Key "name" maps to setName. Keys without a matching setter are ignored.
                        setName = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
                        Method setter = null;
                        Method[] methods = parseType.getMethods();

                        // Takes the first public one-argument method with that name in getMethods
                        // order, which Java does not specify, so overloads are picked arbitrarily.
                        for(Method method : methods) {
                            if(method.getName().equals(setName) && method.getParameterTypes().length == 1) {
                                setter = method;
                                break;
                            }
                        }

                        if(setter != null) {
                            Type[] argType = setter.getGenericParameterTypes();
                            Class setterArgClass = setter.getParameterTypes()[0];
                            // The generic type name, for example java.util.List<java.lang.String>,
                            // becomes valueDecl, which lets the array and collection branches find
                            // the element type.
                            String setterArgTypeRaw = argType[0].getTypeName();

                            // A failing setter is printed and the remaining keys are still
                            // applied.
                            try {
                                setter.invoke(result, this.convert((JsonValue) node, setterArgClass, setterArgTypeRaw));
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    return result;
                case 1 : // array
                    if(valueDecl == null) {
                        throw new RuntimeException("error: type declaration needed for:" + parseType);
                    }

                    jsonArr = (JsonArray) v;

                    if(parseType.isArray()) {
                        // Drops the last bracket pair, so java.lang.String[][] gives
                        // java.lang.String[] as the element declaration.
                        if(valueDecl.indexOf('[') > 0) {
                            valueDecl = valueDecl.substring(0, valueDecl.lastIndexOf('['));
                        }

                        result = Array.newInstance(parseType.getComponentType(), jsonArr.size());

                        elementIndex = 0;
                        elements = jsonArr.iterator();

                        while(elements.hasNext()) {
                            Object val = elements.next();

                            Array.set(result, elementIndex, this.convert((JsonValue) val, parseType.getComponentType(), valueDecl));
                            elementIndex += 1;
                        }

                        return result;
                    }
                    else {
                        // For java.util.List<java.util.Map<java.lang.String, java.lang.Integer>>
                        // the element declaration becomes java.util.Map<java.lang.String,
                        // java.lang.Integer> and valueTypeName java.util.Map. The element
                        // declaration keeps its generics, so MapAdapter can read java.lang.Integer
                        // as the value type.
                        if(valueDecl.indexOf('<') > 0) {
                            valueDecl = valueDecl.substring(valueDecl.indexOf('<') + 1, valueDecl.length() - 1);
                        }

                        String valueTypeName = valueDecl;

                        if(valueDecl.indexOf('<') >= 0) {
                            valueTypeName = valueTypeName.substring(0, valueTypeName.indexOf('<'));
                        }

                        // parseType must be a concrete class here. Interface targets only arrive
                        // through ListAdapter and SetAdapter, which substitute ArrayList and
                        // LinkedHashSet.
                        collection = (Collection) parseType.newInstance();

                        elements = jsonArr.iterator();

                        while(elements.hasNext()) {
                            Object val = elements.next();
                            Object value = this.convert((JsonValue) val, Class.forName(valueTypeName, true, this.classLoader), valueDecl);

                            // If an element converts to a TypeRef, it is converted again to the
                            // class that TypeRef's getType returns.
                            if(value instanceof TypeRef) {
                                value = this.convert((JsonValue) val, ((TypeRef) value).getType(), valueDecl);
                            }

                            collection.add(value);
                        }

                        return collection;
                    }
                case 2 : // string
                    // A string node returns its text whatever parseType is.
                    return ((JsonString) v).value;
                case 3 : // primitive
                    return ((JsonPrimitive) v).toType(parseType);
                case 4 : // struct
                    // Kind 4 and unknown kinds fall through to the null result.
                    System.out.println("TYPE_STRUCT");
                default :
                    break;
            }
        }

        catch(Exception ex) {
            System.err.println("error: unable to parse " + parseType.toString() + " -> " + v.toString());
            ex.printStackTrace();
        }

        return null;
    }
}
