package unnamed;

/**
 * The record id names no record of the store.
 */
public class InvalidRecordIdException extends RecordStoreException {

    public InvalidRecordIdException() {
        super();
    }

    public InvalidRecordIdException(String message) {
        super(message);
    }
}
