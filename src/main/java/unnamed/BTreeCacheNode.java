package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

final class BTreeCacheNode {
	private int  nodeOffset;
	int  keyCount;
	private int  order;
	String[] keys;
	int[] values;
	int[] children;
	private BTreeCache owner;

	BTreeCacheNode(BTreeCache paramBTreeCache, int paramInt)
	{
		this.owner  = paramBTreeCache;
		this.order  = DpdlSettings.BTREE_NODE_SIZE;
		this.keys  = new String[this.order  + this.order  + 1];
		this.values  = new int[this.order  + this.order  + 1];
		this.children  = new int[this.order  + this.order  + 2];
		this.nodeOffset  = paramInt;
		byte[] arrayOfByte = null;
		try {
			int i = paramBTreeCache.chunkHeader .bytesConsumed();
			int j = this.nodeOffset ;
			if (DpdlSettings.IS_BTREE_CACHE_ACTIVE) {
				if (paramBTreeCache.nodeCache .entries
						.containsKey(j)) {
					arrayOfByte = (byte[]) paramBTreeCache.nodeCache .entries
							.get(j);
				}else {
					arrayOfByte = paramBTreeCache.chunkStore
							.readBytes(i + this.nodeOffset , DpdlSettings.NODE_SIZE);
					NodeOffsetCache lookupHandle = paramBTreeCache.nodeCache ;
					byte[] object = arrayOfByte;
					int key = j;
					// cache full: drop the entries with the lowest keys
					if (lookupHandle.entries .size() > DpdlSettings.MAX_CACHE ) {
						Object[] cached = lookupHandle.entries .keySet().toArray();
						Arrays.sort(cached);
						for (int l = 0; l < (DpdlSettings.MAX_CACHE  / 3); ++l) {
							lookupHandle.entries .remove(cached[l]);
						}
					}
					lookupHandle.entries .put(key, object);
				}
			}else {
				arrayOfByte = paramBTreeCache.chunkStore
						.readBytes(i + this.nodeOffset , DpdlSettings.NODE_SIZE);
			}
		}catch(Exception localException1)
		{
			System.out.println("unable to load Node..." + paramBTreeCache.lastKey );
			throw new RuntimeException(localException1.toString());
		}
		if ((arrayOfByte == null) || (arrayOfByte.length == 0))
			return;
		try {
			DataInputStream localDataInputStream = new DataInputStream(
					new ByteArrayInputStream(arrayOfByte));
			int count = localDataInputStream.readInt();
			if ((count < 0) || (count > this.keys .length))
				throw new IOException("invalid key count: " + count);
			this.keyCount  = count;
			for (int k = 0; k < this.keyCount ; ++k) {
				this.children [k] = localDataInputStream.readInt();
				this.keys [k] = localDataInputStream.readUTF();
				this.values [k] = localDataInputStream.readInt();
			}
			this.children [this.keyCount ] = localDataInputStream.readInt();
		}catch(IOException localIOException)
		{
			throw new RuntimeException(localIOException.toString());
		}
	}
}
