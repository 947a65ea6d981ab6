package unnamed;

import java.util.zip.Deflater;

/**
 * Deflate state of a ZStream, backed by a java.util.zip.Deflater (zlib header, default level).
 * status is 42 after init, 113 while busy and 666 once the stream is finished. The Deflater writes
 * straight into the caller's output, so nothing is ever left pending here and pendingCount stays 0.
 */
final class DeflateState {
    byte[] pending;
    int pendingCount;
    int pendingOut;
    int status;
    // The sliding window and hash chains live inside the Deflater; these are only dropped on release.
    byte[] window;
    short[] head;
    short[] prev;
    private Deflater deflater;

    final void init(ZStream z) {
        this.deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        this.status = 42;
    }

    /**
     * Deflates the unconsumed input into the free output space. flush is 0 (none), 3 (full flush)
     * or 4 (finish). Returns 0 after a pass, and 1 once finishing has emitted the whole stream,
     * also on every later call.
     */
    final int deflate(ZStream z, int flush) {
        if (this.status == 666) {
            return 1;
        }

        this.status = 113;
        if (z.inputBuffer != null) {
            this.deflater.setInput(z.inputBuffer, z.inputPos, z.availIn);
        }

        if (flush == 4) {
            this.deflater.finish();
        }

        long read = this.deflater.getBytesRead();
        int produced = this.deflater.deflate(z.outputBuffer, z.outputPos, z.availOut, flush == 3 ? Deflater.FULL_FLUSH : Deflater.NO_FLUSH);
        int consumed = (int) (this.deflater.getBytesRead() - read);
        z.advance(consumed, produced);
        if (this.deflater.finished()) {
            // The whole stream is out: free the native memory now.
            this.deflater.end();
            this.status = 666;
            return 1;
        }

        return 0;
    }
}
