/*
 * Reads byte ranges from record 1 of a named record store for a BTreeCache. When
 * IS_PAGER_CACHE_ACTIVE is set, the constructor loads the first PRELOAD_CACHE_PAGER bytes once.
 * After that, ranges ending below that limit are copied from memory and all other ranges are read
 * from the store.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

final class RecordReader {
	private int  blockSize ;
	private RecordStore dataStore ;
	private int  cursor ;
	private byte[] pagerCache ;
	private int  preloadOffset ;
	private int  step ;
	private NodeOffsetCache nodeCache;
	private BTreeCache owner;

	public RecordReader(BTreeCache owner, String storeName)
	{
		this.blockSize  = 2;
		this.dataStore  = null;
		this.cursor  = 0;
		this.pagerCache  = null;
		this.preloadOffset  = 0;
		this.step  = 1;
		this.owner  = owner;
		this.nodeCache  = new NodeOffsetCache(owner);
		try {
			this.dataStore  = new RecordStore()
					.open(storeName, false);
		}catch(Exception e)
		{
			System.out.println("unable to open Dpdl-Packet RS");
			throw new RuntimeException(e.toString());
		}
		if (DpdlSettings.IS_PAGER_CACHE_ACTIVE) {
			this.pagerCache  = new byte[DpdlSettings.PRELOAD_CACHE_PAGER];
			// the pager cache holds the first PRELOAD_CACHE_PAGER bytes of record 1
			try {
				this.dataStore .readRecord(1, this.pagerCache , 0, DpdlSettings.PRELOAD_CACHE_PAGER);
			}catch(Exception e)
			{
				System.out.println("unable to preload the pager cache");
				throw new RuntimeException(e.toString());
			}
		}
	}

	final byte[] readBytes(int offset, int length)
	{
		byte[] bytes = new byte[length];
		// A range comes from the pager cache only when offset+length is below PRELOAD_CACHE_PAGER;
		// with a limit of 4096, offset 4000 and length 96 end at 4096 and go to the store.
		if ((!DpdlSettings.IS_PAGER_CACHE_ACTIVE) || (offset + length >= DpdlSettings.PRELOAD_CACHE_PAGER)) {
			try {
				// During the header read in BTreeCache.open, totalDataSize is still 0.
				int totalDataSize = this.owner .chunkHeader .totalDataSize ;
				// the last node may be shorter than a full node
				if (offset + length > totalDataSize + DpdlSettings.NODE_SIZE) {
					length = totalDataSize - offset;
					System.out.println("getting residual Node with size: " + length + "  RecordStore size: " + totalDataSize);
				}
				this.dataStore .readRecord(1, bytes, offset, length);
			}catch(Exception e)
			{
				System.out.println("unable to load data[]");
				throw new RuntimeException(e.toString());
			}
			return bytes;
		}
		System.arraycopy(this.pagerCache , offset, bytes, 0, length);
		System.out.println("getting DATA from CACHE..");
		return bytes;
	}
}
