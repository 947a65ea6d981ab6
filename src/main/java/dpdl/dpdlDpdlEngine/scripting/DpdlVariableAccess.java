/*
 * Lets code read and write variables by name, and either call may throw ScriptException.
 */
package dpdl.dpdlDpdlEngine.scripting;

public interface DpdlVariableAccess {
    public Object getValue(String name) throws ScriptException;
    public void setValue(String name, Object value) throws ScriptException;
}
