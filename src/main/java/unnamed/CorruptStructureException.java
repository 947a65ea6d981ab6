package unnamed;

/**
 * checked exception if the resolved structure is corrupted/ wrong
 */
public final class CorruptStructureException extends ResolveException {

	/**
	 * Extends ResolveException, so catching ResolveException catches this too.
	 */
	public CorruptStructureException(
            final String msg) {
        super(msg);
    }
	
	public CorruptStructureException(){
		 super();
	}

}
