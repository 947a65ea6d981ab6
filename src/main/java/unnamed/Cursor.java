package unnamed;

/**
 * cursor interface for a query
 */
public interface Cursor {
    int size();

    /**
     * Advances the cursor and returns the entry at the new position.
     */
    int next();

    boolean hasNext() ;

    void reset();

    void reload();
}
