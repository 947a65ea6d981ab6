/*
 * Declares a checked ResolveException subtype that only offers the implicit no-argument
 * constructor, so it carries no message.
 */
package unnamed;

public final class SimpleResolveException extends ResolveException {

}
