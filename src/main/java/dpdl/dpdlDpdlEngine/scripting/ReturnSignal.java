package dpdl.dpdlDpdlEngine.scripting;

/**
 * Thrown by return and end to leave the running range; holds the interpreter passed at construction.
 */
final class ReturnSignal extends Exception {
    private ScriptInterpreter owner;

    ReturnSignal(ScriptInterpreter interpreter) {
        super();
        owner = interpreter;
    }
}
