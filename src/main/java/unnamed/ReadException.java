package unnamed;

/**
 * checked exception if there is an I/O error while reading
 */
public final class ReadException extends ResolveException {

  
}
