package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

/**
 * Implementations signal an unknown identifier by throwing.
 */
public interface FunctionInvoker {

	// invoke library methods or script functions

	public Object invoke ( String identifier, ArrayList params ) throws ScriptException;

}
