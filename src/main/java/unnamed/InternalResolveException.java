package unnamed;

/**
 * checked exception if there is some internal error while resolving
 */
public final class InternalResolveException extends ResolveException {


}
