/*
 * Front end for JSON. parse turns text into a JsonValue tree. encode serializes an object with
 * JsonEncoder, converting a ScriptStruct to a StructDecl first. decode maps text onto the class of
 * a sample object through one shared JsonMapper and rebuilds a ScriptStruct when the sample is
 * one.
 */
package dpdl.dpdlLibs.json;

import dpdl.dpdlDpdlEngine.scripting.ScriptStruct;
import dpdl.dpdlDpdlEngine.scripting.StructDecl;

import java.util.HashMap;

public class Json {
    private JsonMapper mapper = null;

    public Json() {
        this.mapper = new JsonMapper();
    }

    /**
     * offset is handed to parseValue, which indexes the trimmed text; decode passes 0.
     */
    public Object parse(String text, int offset) {
        return this.mapper.parseValue(text, offset);
    }

    public String encode(Object object) {
        JsonEncoder encoder = new JsonEncoder();
        ScriptStruct scrStruct = null;

        if(object == null) {
            throw new RuntimeException("error: object is null");
        }

        if(object instanceof ScriptStruct) {
            scrStruct = (ScriptStruct) object;
            object = new StructDecl(scrStruct.getClassName(), scrStruct.getVariables());
        }

        encoder.classLoader = object.getClass().getClassLoader();
        return encoder.encode(object, null).toString();
    }

    public Object decode(String text, Object object) {
        Class clazz;
        Object data = null;
        ScriptStruct scrStruct = null;

        // A null object throws NullPointerException from getClass before this test is reached.
        if((clazz = object.getClass()) == null) {
            throw new RuntimeException("error: object is null");
        }

        this.mapper.classLoader = clazz.getClassLoader();

        // A ScriptStruct sample gives ScriptStruct.class, which selects StructAdapter and yields
        // the HashMap that the cast below needs. No generic declaration is passed, so a top-level
        // array or collection target ends as null.
        data = this.mapper.convert(this.mapper.parseValue(text, 0), clazz, null);

        if(object instanceof ScriptStruct) {
            // The result is a new struct built from the sample, holding the decoded variables.
            scrStruct = new ScriptStruct((ScriptStruct) object);
            scrStruct.setVariables((HashMap) data);
            data = scrStruct;
        }

        return data;
    }
}
