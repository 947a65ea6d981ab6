/*
 * Loads one tree node from the owner's store at an offset past the chunk header and decodes it
 * into parallel key, value and child arrays. When IS_BTREE_CACHE_ACTIVE is set, the raw node bytes
 * are kept in the owner's NodeOffsetCache keyed by node offset and reused on later loads. The node
 * layout is an int count, then for each key a child int, a UTF key and a value int, then one
 * trailing child int.
 */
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

	BTreeCacheNode(BTreeCache owner, int nodeOffset)
	{
		this.owner  = owner;
		this.order  = DpdlSettings.BTREE_NODE_SIZE;
		// There are 2*order+1 key slots and one more child slot, so children[keyCount] always has
		// room.
		this.keys  = new String[this.order  + this.order  + 1];
		this.values  = new int[this.order  + this.order  + 1];
		this.children  = new int[this.order  + this.order  + 2];
		this.nodeOffset  = nodeOffset;
		byte[] node = null;
		try {
			int headerLength = owner.chunkHeader .bytesConsumed();
			if (DpdlSettings.IS_BTREE_CACHE_ACTIVE) {
				if (owner.nodeCache .entries
						.containsKey(this.nodeOffset)) {
					node = (byte[]) owner.nodeCache .entries
							.get(this.nodeOffset);
				}else {
					node = owner.chunkStore
							.readBytes(headerLength + this.nodeOffset , DpdlSettings.NODE_SIZE);
					NodeOffsetCache cache = owner.nodeCache ;
					// cache full: drop the entries with the lowest keys
					if (cache.entries .size() > DpdlSettings.MAX_CACHE ) {
						Object[] cached = cache.entries .keySet().toArray();
						Arrays.sort(cached);
						for (int l = 0; l < (DpdlSettings.MAX_CACHE  / 3); ++l) {
							cache.entries .remove(cached[l]);
						}
					}
					cache.entries .put(this.nodeOffset, node);
				}
			}else {
				node = owner.chunkStore
						.readBytes(headerLength + this.nodeOffset , DpdlSettings.NODE_SIZE);
			}
		}catch(Exception e)
		{
			System.out.println("unable to load Node..." + owner.lastKey );
			throw new RuntimeException(e.toString());
		}
		// A null or empty read leaves keyCount at 0 and children[0] at 0, so lookup stops at this
		// node.
		if ((node == null) || (node.length == 0))
			return;
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(node));
			int count = in.readInt();
			// Bounding count by keys.length keeps the trailing children[count] write inside the
			// array.
			if ((count < 0) || (count > this.keys .length))
				throw new IOException("invalid key count: " + count);
			this.keyCount  = count;
			for (int k = 0; k < this.keyCount ; ++k) {
				this.children [k] = in.readInt();
				this.keys [k] = in.readUTF();
				this.values [k] = in.readInt();
			}
			this.children [this.keyCount ] = in.readInt();
		}catch(IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
