/*
 * Holds the buffers, positions and byte counters shared between the stream wrappers and the
 * deflate or inflate state. A caller sets the input array, position and available count and the
 * output array, position and free space, then calls deflate or inflate. Those calls move the
 * fields as data is consumed and produced, and the caller reads the results from them afterwards.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.zip.Adler32;

public final class ZStream {
    public byte[] inputBuffer;
    public int inputPos;
    public int availIn;
    public long totalIn;
    public byte[] outputBuffer;
    public int outputPos;
    public int availOut;
    public long totalOut;
    public String message;
    DeflateState deflateState;
    InflateState inflateState;
    int status;
    public long checksum;
    /** An Adler-32 checksum that nothing updates: Deflater and Inflater check the zlib trailer themselves. */
    Adler32 adler = new Adler32();

    public final int inflate(int flush) {
        // Returns -2 when no inflate state is attached, without touching the buffers; deflate
        // below does the same for its own state.
        return this.inflateState == null ? -2 : InflateState.inflate(this, flush);
    }

    public final int deflate(int flush) {
        return this.deflateState == null ? -2 : this.deflateState.deflate(this, flush);
    }

    /** Moves the buffer positions and counters by the bytes consumed and produced. */
    final void advance(int consumed, int produced) {
        // For example, advance(10, 4) with availIn 30 and availOut 512 leaves 20 and 508, and the
        // totals grow by 10 and 4.
        this.inputPos += consumed;
        this.availIn -= consumed;
        this.totalIn += consumed;
        this.outputPos += produced;
        this.availOut -= produced;
        this.totalOut += produced;
    }

    final void copyOutput() {
        // Copies as much pending compressed output as fits: pendingCount 700 with availOut 512
        // moves 512 bytes and leaves 188 for the next call.
        int len = this.deflateState.pendingCount;
        if (len > this.availOut) {
            len = this.availOut;
        }

        if (len != 0) {
            // Logs the sizes and positions when the copy would run past either array; the copy
            // itself still follows.
            if (this.deflateState.pending.length <= this.deflateState.pendingOut || this.outputBuffer.length <= this.outputPos || this.deflateState.pending.length < this.deflateState.pendingOut + len || this.outputBuffer.length < this.outputPos + len) {
                DpdlLogger.log(this.deflateState.pending.length + ", " + this.deflateState.pendingOut + ", " + this.outputBuffer.length + ", " + this.outputPos + ", " + len);
                DpdlLogger.log("avail_out=" + this.availOut);
            }

            System.arraycopy(this.deflateState.pending, this.deflateState.pendingOut, this.outputBuffer, this.outputPos, len);
            this.outputPos += len;
            this.deflateState.pendingOut += len;
            this.totalOut += len;
            this.availOut -= len;
            this.deflateState.pendingCount -= len;
            // Once the pending buffer is drained, its read position restarts at 0 for the next
            // output.
            if (this.deflateState.pendingCount == 0) {
                this.deflateState.pendingOut = 0;
            }

        }
    }
}
