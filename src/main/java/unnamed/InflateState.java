package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflate state of a ZStream. The Inflater itself is held by blocks. noWrap 0 means a zlib header
 * is expected; windowBits and mode are the settings InflaterInput puts in place on reset.
 */
final class InflateState {
    InflateBlocks blocks;
    int noWrap;
    int windowBits;
    int mode;

    /**
     * Inflates the unconsumed input of z into its free output space; flush has no effect. Returns 1
     * once the end of the stream is reached (later bytes are ignored), 0 after any progress, -5 when
     * nothing was consumed or produced, and -3 with z.message set for corrupt data.
     */
    static final int inflate(ZStream z, int flush) {
        Inflater inflater = z.inflateState.blocks.inflater;
        if (inflater.finished()) {
            return 1;
        }

        inflater.setInput(z.inputBuffer, z.inputPos, z.availIn);
        int produced;
        try {
            produced = inflater.inflate(z.outputBuffer, z.outputPos, z.availOut);
        } catch (DataFormatException e) {
            z.message = e.getMessage();
            return -3;
        }

        int consumed = z.availIn - inflater.getRemaining();
        z.advance(consumed, produced);
        if (inflater.finished()) {
            return 1;
        }

        if (inflater.needsDictionary()) {
            z.message = "need dictionary";
            return 2;
        }

        return consumed > 0 || produced > 0 ? 0 : -5;
    }
}
