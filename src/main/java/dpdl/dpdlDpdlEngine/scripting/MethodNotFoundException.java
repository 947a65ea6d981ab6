/*
 * ScriptException thrown by DpdlReflector.invokeMethod when no method matches the name and
 * arguments.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class MethodNotFoundException extends ScriptException {

    private DpdlReflector owner;

    public MethodNotFoundException(DpdlReflector reflector, String message) {
        super(message);
        this.owner = reflector;
    }
}
