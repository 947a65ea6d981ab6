package unnamed;

import java.util.Vector;

/**
 * A query's result list (record ids) and the cursors attached to it; used by QueryCursor.
 */
final class Query {
    final Object lock = new Object();
    private final Vector cursors = new Vector();
    private int[] results;

    Query(int[] results) {
        this.results = results;
    }

    void addCursor(QueryCursor cursor) {
        this.cursors.addElement(cursor);
    }

    void removeCursor(QueryCursor cursor) {
        this.cursors.removeElement(cursor);
    }

    /** A query is valid while it holds a result list. */
    boolean isValid() {
        return this.results != null;
    }

    int[] getResults() {
        return this.results;
    }
}
