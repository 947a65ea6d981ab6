package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream delegating all calls to a wrapped stream
 */
public class DelegatingInputStream extends InputStream {

    /**
     * reading stream
     */
    protected InputStream source = null;

    /**
     * Constructor storing the stream to delegate to.
     *
     * @param input
     */
    protected DelegatingInputStream(InputStream input) {
        // Every call below goes straight to this stream, so it must not be null.
        source = input;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read, so a subclass that overrides that one also
        // covers this.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        return source.read(buffer, offset, length);
    }

    /**
     * @param number of bytes to skip
     */
    @Override
    public long skip(long number) throws IOException {
        // Returns how many bytes the source actually skipped, which may be fewer than asked.
        return source.skip(number);
    }

    /**
     * returns number of returnable bytes
     */
    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // Marking depends on the source; check markSupported() before relying on reset().
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    /**
     * returns true if mark is supported
     */
    @Override
    public boolean markSupported() {
        return source.markSupported();
    }
}
