package unnamed;

/**
 * Receives the bytes a DataCompressor has decompressed: data[0..length) belongs at position
 * offset of record recordId.
 */
public interface DecompressionListener {

    void dataDecompressed(int recordId, byte[] data, int offset, int length) throws Exception;
}
