/*
 * Looks up string keys in a read-only B-tree held in a record store, returning the data bytes
 * stored for a key. open must run before lookup: it records the record id, builds a RecordReader
 * on a store name derived from this cache's name, and decodes the chunk header. setChunk must also
 * be called first, since readData sizes every result from the chunk's dataSize. lookup walks nodes
 * from offset 0, each loaded by BTreeCacheNode through the shared reader and nodeCache. A matching
 * key's value becomes a data offset that lies past the header and the node area.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlEncDec.EncDecBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BTreeCache extends EncDecBase {
	private boolean  loaded ;
	RecordReader chunkStore;
	private BTreeCacheNode rootNode;
	private int  nodeSize ;
	private DataChunk  chunk;
	private String  name ;
	ChunkHeader chunkHeader;
	String  lastKey ;
	private int  recordId;
	NodeOffsetCache nodeCache ;
	private int  version ;

	public BTreeCache(String name)
	{
		this.loaded  = false;
		this.chunkStore  = null;
		this.nodeSize  = BTREE_NODE_SIZE;
		this.chunkHeader  = null;
		this.lastKey  = "null";
		this.recordId  = 0;
		this.version  = 0;
		this.name  = name;
		this.nodeCache  = new NodeOffsetCache(this);
	}

	public final void open(int recordId)
	{
		this.recordId  = recordId;
		try {
			// The store name is the prefix plus the name's hashCode, so two names with equal hash
			// codes open the same store.
			String storeName = storeNamePrefix + this.name .hashCode();
			this.chunkStore  = new RecordReader(this, storeName);
		}catch(Exception e)
		{
			System.out.println("Error: unable to open Dpdl-Packet");
			throw new RuntimeException(e.toString());
		}
		try {
			this.chunkHeader  = new ChunkHeader(this);
			byte[] header = this.chunkStore
					.readBytes(this.recordId, headerSize);
			this.chunkHeader .raw = header;
			this.chunkHeader .input = new ByteArrayInputStream(header);
			this.chunkHeader .dataIn = new DataInputStream(this.chunkHeader .input);
			// The four header ints are read in this fixed order: node data size, data size, total
			// data size, total header size.
			this.chunkHeader .readNodeDataSize();
			this.chunkHeader .readDataSize();
			this.chunkHeader .readTotalDataSize();
			boolean decoded = this.chunkHeader .readTotalHeaderSize();
			// the header size is taken as the number of bytes actually read
			this.chunkHeader .totalHeaderSize = this.chunkHeader .bytesConsumed();
			if (decoded)
				System.out
						.println("Chunk Header decoded successfully...");

		}catch(Exception e)
		{
			System.out.println("Error in reading form cached Chunk..");
			throw new RuntimeException(e.toString());
		}
		this.rootNode  = new BTreeCacheNode(this, 0);
	}

	public final void setChunk(DataChunk chunk)
	{
		this.chunk  = chunk;
	}

	public final byte[] lookup(String key)
	{
		// The root is rebuilt on every call, so each search starts again from node offset 0.
		this.rootNode  = new BTreeCacheNode(this, 0);
		BTreeCacheNode node = this.rootNode ;
		this.lastKey  = key;
		while (true) {
			int i;
			// The scan stops at the first key greater than the search key, so i picks the child
			// between its neighbours, or the last child when every key is smaller.
			for (i = 0; i < node.keyCount ; ++i) {
				int comparison = key.compareTo(node.keys [i]);
				if (comparison == 0) {
					return readData(node.values [i]);
				}
				if (comparison >= 0)
					continue;
				break;
			}
			if (node.children [i] == 0)
				break;
			node = new BTreeCacheNode(this, node.children [i]);
		}
		return null;
	}

	private byte[] readData(int offset)
	{
		// Every value is read as exactly chunk.dataSize bytes, whatever was stored.
		byte[] data = new byte[this.chunk .dataSize ];
		// For example, a value of 40 with a 16-byte header and a node area of 1000 reads from
		// offset 1056.
		offset += this.chunkHeader .totalHeaderSize 
				+ this.chunkHeader .nodeDataSize ;
		try {
			return this.chunkStore .readBytes(offset, data.length);
		}catch(Exception e)
		{
			System.out.println("unable to get Data from Store...");
			throw new RuntimeException(e.toString());
		}
	}
}
