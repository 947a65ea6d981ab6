package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-function state: statement list plus its own variable and function maps.
 */
final class FunctionDef {
    int scopeDepth;
    int blockCount;
    ArrayList statements;
    HashMap variables;
    HashMap functions;
    int marker;
    private ScriptInterpreter owner;


    FunctionDef(ScriptInterpreter interpreter) {
        owner = interpreter;
        marker = -1;
        scopeDepth = 0;
        blockCount = 0;
        statements = new ArrayList(4);
        variables = new HashMap();
        functions = new HashMap();
    }


    /**
     * Space-separated dump of depth, block count, statements, variables and functions.
     */
    public final String toString() {
        String dumpString = "";
        dumpString += scopeDepth + " ";
        dumpString += blockCount + " ";
        dumpString += statements + " ";
        dumpString += variables + " ";
        dumpString += functions + " ";
        return dumpString;
    }
}
