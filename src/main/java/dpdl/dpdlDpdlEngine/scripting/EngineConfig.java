package dpdl.dpdlDpdlEngine.scripting;

/**
 * An Exception that holds the interpreter passed at construction.
 */
final class EngineConfig extends Exception {
    private ScriptInterpreter owner;

    EngineConfig(ScriptInterpreter interpreter) {
        super();
        owner = interpreter;
    }
}
