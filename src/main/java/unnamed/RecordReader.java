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

	public RecordReader(BTreeCache paramBTreeCache, String paramString)
	{
		this.blockSize  = 2;
		this.dataStore  = null;
		this.cursor  = 0;
		this.pagerCache  = null;
		this.preloadOffset  = 0;
		this.step  = 1;
		this.nodeCache  = null;
		this.owner  = paramBTreeCache;
		this.blockSize  = 2;
		this.dataStore  = null;
		this.cursor  = 0;
		this.pagerCache  = null;
		this.preloadOffset  = 0;
		this.step  = 1;
		this.nodeCache  = null;
		this.nodeCache  = new NodeOffsetCache(paramBTreeCache);
		try {
			this.dataStore  = new RecordStore()
					.open(paramString, false);
		}catch(Exception localException)
		{
			System.out.println("unable to open Dpdl-Packet RS");
			throw new RuntimeException(localException.toString());
		}
		if (DpdlSettings.IS_PAGER_CACHE_ACTIVE) {
			this.pagerCache  = new byte[DpdlSettings.PRELOAD_CACHE_PAGER];
			// the pager cache holds the first PRELOAD_CACHE_PAGER bytes of record 1
			try {
				this.dataStore .readRecord(1, this.pagerCache , 0, DpdlSettings.PRELOAD_CACHE_PAGER);
			}catch(Exception localException)
			{
				System.out.println("unable to preload the pager cache");
				throw new RuntimeException(localException.toString());
			}
		}
	}

	final byte[] readBytes(int paramInt1, int paramInt2)
	{
		byte[] arrayOfByte = new byte[paramInt2];
		if ((!DpdlSettings.IS_PAGER_CACHE_ACTIVE) || (paramInt1 + paramInt2 >= DpdlSettings.PRELOAD_CACHE_PAGER)) {
			try {
				int i = this.owner .chunkHeader .totalDataSize ;
				// the last node may be shorter than a full node
				if (paramInt1 + paramInt2 > i + DpdlSettings.NODE_SIZE) {
					paramInt2 = i - paramInt1;
					System.out.println("getting residual Node with size: " + paramInt2 + "  RecordStore size: " + i);
				}
				this.dataStore .readRecord(1, arrayOfByte, paramInt1, paramInt2);
			}catch(Exception localException)
			{
				System.out.println("unable to load data[]");
				throw new RuntimeException(localException.toString());
			}
			return arrayOfByte;
		}
		System.arraycopy(this.pagerCache , paramInt1, arrayOfByte, 0, paramInt2);
		System.out.println("getting DATA from CACHE..");
		return arrayOfByte;
	}
}
