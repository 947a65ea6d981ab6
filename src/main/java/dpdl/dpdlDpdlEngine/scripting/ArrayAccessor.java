package dpdl.dpdlDpdlEngine.scripting;

/**
 * Index-based access to named script arrays. Unsupported names raise DeclarationAccessException.
 */
public interface ArrayAccessor {

	// get or insert value by index

	public Object getElement ( String identifier, Object index ) throws DeclarationAccessException;
	public void insertElement ( String identifier, Object index, Object value ) throws DeclarationAccessException;
		
}
