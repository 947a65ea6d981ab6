package dpdl.dpdlEncDec;

/**
 * DpdlEngineBase as the B-tree classes see it. A chunk image starts with a 16-byte header (node
 * size, data size, total size, header length), and the tree is read from the chunk's cache store.
 */
public class EncDecBase extends DpdlEngineBase {

	public static int headerSize = 16;
	public static String storeNamePrefix = DpdlCodec.cacheStorePrefix;
}
