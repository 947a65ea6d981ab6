package unnamed;

/**
 * checked base exception for resolving
 */
public class ResolveException extends Exception {

	/**
	 * Base of every resolve exception, so callers can catch one type.
	 */
	public ResolveException(
            final String msg) {
        super(msg);
    }
	
	public ResolveException(){
		 super();
	}
}
