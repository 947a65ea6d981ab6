package dpdl.dpdlEncDec;

/**
 * The packet codec as the storage side sees it: DpdlEngineBase plus the names of the record stores
 * that hold installed packets. The four names must differ; chunk caches are named cacheStorePrefix
 * plus the hash of the swapped name, and EncDecBase.storeNamePrefix must be the same prefix.
 */
public class DpdlCodec extends DpdlEngineBase {

	public static String dataStoreName = packetName;			// header and fragment records
	public static String serviceStoreName = servicesName;		// (service name, header record id)
	public static String fragmentStorePrefix = fragmentsName;	// per service: (end offset, record id)
	public static String cacheStorePrefix = "DpdlCache";		// per chunk: the decompressed chunk

	public static int frameBufferSize = blockSize;
	public static int workBufferSize = blockSize;
	public static int dataBufferSize = blockSize;
	public static int scriptBufferSize = headerBufferSize;
}
