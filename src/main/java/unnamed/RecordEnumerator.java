package unnamed;

/**
 * Walks the record ids of a store, from a snapshot taken when it is made or rebuilt: newest
 * first (descending ids) when inverse, ascending otherwise.
 */
public class RecordEnumerator {

    private final RecordStore store;
    private final boolean inverse;
    private int[] ids;
    private int position;

    RecordEnumerator(RecordStore store, boolean inverse) {
        this.store = store;
        this.inverse = inverse;
        rebuild();
    }

    public boolean hasNextElement() {
        return this.position < this.ids.length;
    }

    public int nextRecordId() throws InvalidRecordIdException {
        if (this.position >= this.ids.length)
            throw new InvalidRecordIdException("no more records");
        return this.ids[this.position++];
    }

    public boolean hasNext() {
        return hasNextElement();
    }

    public int next() throws InvalidRecordIdException {
        return nextRecordId();
    }

    public void reset() {
        this.position = 0;
    }

    /** Re-reads the store's ids; a closed store has none. */
    public void rebuild() {
        int[] live;
        try {
            live = this.store.getRecordIds();
        } catch (RecordStoreException e) {
            live = new int[0];
        }
        if (this.inverse)
            for (int i = 0, j = live.length - 1; i < j; i++, j--) {
                int id = live[i];
                live[i] = live[j];
                live[j] = id;
            }
        this.ids = live;
        this.position = 0;
    }

    public int numRecords() {
        return this.ids.length;
    }
}
