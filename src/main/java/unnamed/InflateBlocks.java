package unnamed;

import java.util.zip.Inflater;

/**
 * Block decoder of an InflateState, backed by a java.util.zip.Inflater (raw deflate only when
 * noWrap is set). The Inflater keeps its own 32768-byte window, the size InflaterInput asks for.
 */
final class InflateBlocks {
    // The decoding tables and the window live inside the Inflater; these are only dropped on release.
    Object codes;
    byte[] window;
    final Inflater inflater;

    InflateBlocks(ZStream z, InflateState s, int windowSize) {
        this.inflater = new Inflater(s.noWrap != 0);
    }

    /**
     * Starts a new stream; check is not used.
     */
    final void reset(ZStream z, long[] check) {
        this.inflater.reset();
    }
}
