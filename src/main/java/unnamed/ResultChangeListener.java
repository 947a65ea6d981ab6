package unnamed;

/**
 * Told when a query's results change; QueryCursor only keeps a field of this type.
 */
interface ResultChangeListener {
}
