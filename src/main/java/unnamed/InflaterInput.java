/*
 * Decompresses a compressed byte stream read from a ByteArrayInputStream and hands out the plain
 * bytes through the InputStream read methods. Compressed data is pulled 512 bytes at a time into a
 * private buffer that the ZStream reads from, while inflate writes directly into the caller's
 * array. End of input is remembered, so later reads report end of stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class InflaterInput extends DelegatingInputStream {
    private ZStream stream = new ZStream();
    private int bufferSize = 512;
    private int flushMode = 0;
    private byte[] inputBuffer = new byte[this.bufferSize];
    private byte[] singleByte = new byte[1];
    private boolean finished;
    private boolean endOfInput = false;

    public InflaterInput(ByteArrayInputStream source) {
        super(source);
        // set up the inflate state with a 15 bit window
        this.stream.inflateState = new InflateState();
        InflateState state = this.stream.inflateState;
        this.stream.message = null;
        state.blocks = null;
        state.noWrap = 0;
        // A 15-bit window, matching the 32768-byte (1 << 15) window given to the block decoder.
        state.windowBits = 15;
        state.blocks = new InflateBlocks(this.stream, state, 32768);
        // reset the counters and the block decoder
        if (this.stream.inflateState != null) {
            this.stream.totalOut = 0L;
            this.stream.totalIn = 0L;
            this.stream.message = null;
            this.stream.inflateState.mode = 0;
            this.stream.inflateState.blocks.reset(this.stream, null);
        }
        this.finished = false;
        // The ZStream reads from this buffer for the object's whole life, and each refill
        // overwrites it from index 0.
        this.stream.inputBuffer = inputBuffer;
        this.stream.inputPos = 0;
        this.stream.availIn = 0;
    }

    @Override
    public final int read() throws IOException {
        // Masks with 255 so byte values come back as 0 to 255 and cannot be confused with -1.
        return this.read(this.singleByte, 0, 1) == -1 ? -1 : this.singleByte[0] & 255;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        } else {
            this.stream.outputBuffer = buffer;
            this.stream.outputPos = offset;
            this.stream.availOut = length;

            int result;
            do {
                // Refills only once the previous input is used up. A -1 from the source marks end
                // of input and becomes zero available bytes.
                if (this.stream.availIn == 0 && !this.endOfInput) {
                    this.stream.inputPos = 0;
                    this.stream.availIn = this.source.read(this.inputBuffer, 0, this.bufferSize);
                    if (this.stream.availIn == -1) {
                        this.stream.availIn = 0;
                        this.endOfInput = true;
                    }
                }

                result = this.stream.inflate(this.flushMode);
                // At end of input, code -5 from inflate is reported as end of stream instead of an
                // error.
                if (this.endOfInput && result == -5) {
                    return -1;
                }

                if (result != 0 && result != 1) {
                    throw new ZStreamException("inflating: " + this.stream.message);
                }

                // Nothing was produced and no more input is coming, so this is end of stream.
                if (this.endOfInput && this.stream.availOut == length) {
                    return -1;
                }
            } while(this.stream.availOut == length && result == 0);

            // The loop repeats while no byte was produced and inflate returned 0. The result is
            // the count written; for example, length 100 with availOut 40 left gives 60.
            return length - this.stream.availOut;
        }
    }

    @Override
    public final long skip(long n) throws IOException {
        // Skips at most 512 bytes per call by reading into a throwaway array. The result is the
        // count actually read, which can be fewer than n, or -1 at end.
        int size = 512;
        if (n < 512) {
            size = (int) n;
        }

        return this.read(new byte[size]);
    }

    public final void setMode() {
        this.flushMode = 3;
    }

    @Override
    public final void close() throws IOException {
        // Only the source is closed; the inflate state is left as it is.
        this.source.close();
    }
}
