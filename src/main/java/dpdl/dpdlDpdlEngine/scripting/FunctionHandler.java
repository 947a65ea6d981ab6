/*
 * Supplies a default for every ScriptHandler operation that throws DeclarationAccessException
 * carrying the requested identifier. A subclass overrides only the operations it supports, and
 * calls to the rest fail with the name that was asked for.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

public abstract class FunctionHandler implements ScriptHandler {

	public FunctionHandler () {
	}

	// FunctionInvoker

	public Object invoke ( String identifier, ArrayList args ) throws DeclarationAccessException {
		// FunctionScope replaces this with its own dispatch on the identifier.
		throw new DeclarationAccessException ( identifier );
	}

	// DpdlVariableAccess

	public Object getValue ( String identifier ) throws DeclarationAccessException {
		throw new DeclarationAccessException ( identifier );
	}

	public void setValue ( String identifier, Object value ) throws DeclarationAccessException {
		throw new DeclarationAccessException ( identifier );
	}

	// ArrayAccessor

	public Object getElement ( String identifier, Object index ) throws DeclarationAccessException {
		throw new DeclarationAccessException ( identifier );
	}

	public void insertElement ( String identifier, Object index, Object value ) throws DeclarationAccessException {
		throw new DeclarationAccessException ( identifier );
	}

}
