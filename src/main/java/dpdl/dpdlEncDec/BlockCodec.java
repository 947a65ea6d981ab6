package dpdl.dpdlEncDec;

/**
 * DpdlEngineBase as the zlib codec sees it: data is packed in pieces of blockSize bytes.
 */
public class BlockCodec extends DpdlEngineBase {
}
