package unnamed;

/**
 * Resolves a query; QueryCursor only keeps a field of this type.
 */
interface QueryResolver {
}
