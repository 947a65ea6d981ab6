package dpdl.dpdlDpdlEngine.scripting;

/**
 * Joins variable, array and invocation access into one handler type.
 */
public interface ScriptHandler extends DpdlVariableAccess, ArrayAccessor, FunctionInvoker {
}
