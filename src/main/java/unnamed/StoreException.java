package unnamed;

/**
 * A failure while reading stored data, with the place (offset, length) it concerns.
 */
class StoreException extends Exception {
    final int offset;
    final int length;

    StoreException(String message, Exception cause, int offset, int length) {
        super(message, cause);
        this.offset = offset;
        this.length = length;
    }
}
