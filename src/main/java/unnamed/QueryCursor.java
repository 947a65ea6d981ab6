package unnamed;

/**
 * cursor class that points to an index in a query result list
 */
public final class QueryCursor implements Cursor {
	/** the query this cursor belongs to */
	private Query query;
	/** listener for query result change */
	private ResultChangeListener listener;
	/** resolver for the query */
	private QueryResolver resolver;
	/** indicates whether this cursor is attached to a query */
	private boolean attached;
    /** the current index */
    private int position;
    /** the array the cursor iterates over */
    private int[] results;
    private int state = -1;

    public QueryCursor() {
    }

    public QueryCursor(
            final Query query,
            final boolean refresh) {
        this.query = query;
        listener = null;
        resolver = null;
        results = new int[0];
        checkOpen();
        // attach to or detach from the query
        if (refresh != attached) {
            attached = refresh;
            if (refresh) {
                this.query.addCursor(this);
                reload();
            } else {
                this.query.removeCursor(this);
            }
        }
        // A cursor that is not attached still loads the results once.
        if (!refresh) {
            reload();
        }
    }

    /**
     * size and next synchronize on the cursor; hasNext, reset and reload do not.
     */
    @Override
    public final synchronized int size() {
        checkOpen();
        return results.length;
    }

	/**
	 * advance the cursor and return the entry of the result array at the new
	 * position
	 * 
	 * @return the entry at the new position, or -1 if the cursor is already at
	 *         the last position
	 */
    @Override
    public final synchronized int next() {
        checkOpen();
        // Position -1 is before the first entry; with empty results length - 1 is also -1, so next
        // returns -1 at once.
        if (position == results.length - 1)
            return -1;
        else if (position == -1)
            position = 0;
        else
            position++ ;
        return results[position];
    }

    @Override
    public final boolean hasNext() {
        checkOpen();
        // An invalid query reports no further entry even if results remain.
        if (!query.isValid())
            return false;
        if (position != results.length - 1)
            return true;
        return false;
    }

    /**
     * move the cursor before the first position i.e. an index <0
     */
    @Override
    public final void reset() {
        checkOpen();
        position = -1;
    }

    /**
     * reload the results from the query while holding its lock
     */
    @Override
    public final void reload() {
        checkOpen();
        // The results are taken while holding query.lock.
        synchronized (query.lock) {
            this.setResults(query.getResults());
        }
    }

    /**
     * check whether this cursor is still bound to a query; has no effect
     */
    private void checkOpen() {
    }

	/**
	 * Internal helper to set a new array of results and reset the cursor
	 */
    private void setResults(final int[] results) {
        // Replacing the array always moves the position before the first entry.
        this.results = results;
        reset();
    }

}
