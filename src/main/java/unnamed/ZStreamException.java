/*
 * IOException thrown when deflate or inflate returns an error code.
 */
package unnamed;

import java.io.IOException;

public final class ZStreamException extends IOException {
    public ZStreamException() {
    }

    public ZStreamException(String message) {
        super(message);
    }
}
