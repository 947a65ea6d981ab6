package dpdl.dpdlEncDec;

/*
 * Raw chunk data container.
 */
public final class ChunkTable {
    // Byte array chunk data
    private byte[][] data = null;
}
