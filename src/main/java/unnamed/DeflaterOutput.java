/*
 * Compresses bytes written to it through a ZStream and appends the result to a
 * ByteArrayOutputStream. Each write points the ZStream at the caller's array and runs deflate into
 * a 512-byte scratch buffer repeatedly, copying every chunk produced to the target. close runs
 * deflate with the finishing flush value until everything is drained, then releases the
 * compression state and closes the target, so the instance cannot be written to afterwards.
 * setMode changes the flush value used by later writes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DeflaterOutput extends OutputStream {
    private ZStream stream = new ZStream();
    private int bufferSize = 512;
    /**
     * Flush value passed to deflate on each write; it is 0 until setMode sets it to 3.
     */
    private int flushMode = 0;
    private byte[] outputBuffer = new byte[this.bufferSize];
    /**
     * Reused one-byte array so write(int) can go through the array path.
     */
    private byte[] singleByte = new byte[1];
    private boolean compress;
    private ByteArrayOutputStream output;

    public DeflaterOutput(ByteArrayOutputStream output) {
        this.output = output;
        this.stream.deflateState = new DeflateState();
        this.stream.deflateState.init(this.stream);
        this.compress = true;
    }

    @Override
    public final void write(int i) throws IOException {
        this.singleByte[0] = (byte) i;
        this.write(this.singleByte, 0, 1);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return;
        }

        // The ZStream reads straight from the caller's array without copying it, so that array
        // must not change during this call.
        this.stream.inputBuffer = buffer;
        this.stream.inputPos = offset;
        this.stream.availIn = length;

        while(true) {
            // Each pass reuses the whole scratch buffer from position 0, because its previous
            // contents were already written out.
            this.stream.outputBuffer = this.outputBuffer;
            this.stream.outputPos = 0;
            this.stream.availOut = this.bufferSize;

            int result;
            if (this.compress) {
                result = this.stream.deflate(this.flushMode);
            } else {
                result = this.stream.inflate(this.flushMode);
            }

            // Only 0 counts as success here; any other code becomes a ZStreamException carrying
            // the stream's message.
            if (result != 0) {
                throw new ZStreamException((this.compress ? "de" : "in") + "flating: " + this.stream.message);
            }

            // The bytes produced are bufferSize minus what is left; for example, availOut 312
            // after a pass means 200 bytes are written.
            this.output.write(this.outputBuffer, 0, this.bufferSize - this.stream.availOut);
            // Stops only when all input is consumed and the buffer was not filled. A full buffer
            // (availOut 0) may mean more output is waiting, so another pass runs.
            if (this.stream.availIn <= 0 && this.stream.availOut != 0) {
                return;
            }
        }
    }

    public final void setMode() {
        this.flushMode = 3;
    }

    /**
     * Drops references to the compression buffers and then to the ZStream itself; afterwards any
     * call that touches stream fails, so this runs only from close.
     */
    private void release() {
        if (this.compress) {
            if (this.stream.deflateState != null) {
                DeflateState deflate_state = this.stream.deflateState;
                // The buffers are cleared only for these three status values, but the state is
                // detached in every case.
                if (deflate_state.status == 42 || deflate_state.status == 113 || deflate_state.status == 666) {
                    deflate_state.pending = null;
                    deflate_state.window = null;
                    deflate_state.head = null;
                    deflate_state.prev = null;
                }

                this.stream.deflateState = null;
            }
        } else {
            if (this.stream.inflateState != null) {
                InflateState inflate_state = this.stream.inflateState;
                if (inflate_state.blocks != null) {
                    InflateBlocks blocks = inflate_state.blocks;
                    blocks.reset(this.stream, null);
                    blocks.codes = null;
                    blocks.window = null;
                }

                inflate_state.blocks = null;
                this.stream.inflateState = null;
            }
        }

        this.stream.inputBuffer = null;
        this.stream.outputBuffer = null;
        this.stream.message = null;
        this.stream.adler = null;
        this.stream = null;
    }

    @Override
    public final void close() throws IOException {
        try {
            while(true) {
                this.stream.outputBuffer = this.outputBuffer;
                this.stream.outputPos = 0;
                this.stream.availOut = this.bufferSize;

                int result;
                if (this.compress) {
                    // Finishing uses flush value 4 instead of flushMode, and both 0 and 1 are
                    // accepted as results here, unlike in write.
                    result = this.stream.deflate(4);
                } else {
                    result = this.stream.inflate(4);
                }

                if (result != 1 && result != 0) {
                    throw new ZStreamException((this.compress ? "de" : "in") + "flating: " + this.stream.message);
                }

                // Skips the write when a pass produced nothing.
                if (this.bufferSize - this.stream.availOut > 0) {
                    this.output.write(this.outputBuffer, 0, this.bufferSize - this.stream.availOut);
                }

                // Same exit rule as write: the input is used up and the last pass left room in the
                // buffer.
                if (this.stream.availIn <= 0) {
                    if (this.stream.availOut != 0) {
                        break;
                    }
                }
            }

            try {
                this.flush();
            } catch (IOException e) {
            }
        } catch (IOException e) {
        } finally {
            // IOExceptions from the loop or from flush are caught without being rethrown, but this
            // block still releases the state, closes the target and clears the field, so any later
            // write or flush fails.
            this.release();
            this.output.close();
            this.output = null;
        }

    }

    @Override
    public final void flush() throws IOException {
        this.output.flush();
    }
}
