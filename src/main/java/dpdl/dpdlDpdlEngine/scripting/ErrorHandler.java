/*
 * Callback that reports a failed reflective call by its method name.
 */
package dpdl.dpdlDpdlEngine.scripting;

public interface ErrorHandler {

    void handleError(String methodName, Exception e) throws ScriptException;
}
