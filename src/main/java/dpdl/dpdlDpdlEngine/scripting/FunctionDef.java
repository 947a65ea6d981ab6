package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-function state: header and closing line, parameter names, the parameters with their type
 * markers (value and pointer parameters) and the declared return type.
 */
final class FunctionDef {
    int startLine;
    int endLine;
    ArrayList paramNames;
    HashMap valueParams;
    HashMap pointerParams;
    int returnType;
    private ScriptInterpreter owner;


    FunctionDef(ScriptInterpreter interpreter) {
        owner = interpreter;
        returnType = -1;
        startLine = 0;
        endLine = 0;
        paramNames = new ArrayList(4);
        valueParams = new HashMap();
        pointerParams = new HashMap();
    }


    /**
     * Space-separated dump of start and end line, parameter names and both parameter maps.
     */
    public final String toString() {
        String dumpString = "";
        dumpString += startLine + " ";
        dumpString += endLine + " ";
        dumpString += paramNames + " ";
        dumpString += valueParams + " ";
        dumpString += pointerParams + " ";
        return dumpString;
    }
}
