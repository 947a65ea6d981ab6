package unnamed;

import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlEncDec.EncDecBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

public final class BTreeCache extends EncDecBase {
	private boolean  loaded ;
	RecordReader chunkStore;
	private BTreeCacheNode rootNode;
	private int  nodeSize ;
	private DataChunk  listener;
	private String  name ;
	ChunkHeader chunkHeader;
	String  lastKey ;
	private int  recordId;
	NodeOffsetCache nodeCache ;
	private int  version ;

	 static
	{
		new Random();
		byte[] arrayOfByte = new byte[0];
	}

	public BTreeCache(String paramString)
	{
		this.loaded  = false;
		this.chunkStore  = null;
		this.nodeSize  = BTREE_NODE_SIZE;

		this.name  = null;
		this.chunkHeader  = null;
		this.lastKey  = "null";
		this.recordId  = 0;
		this.nodeCache  = null;
		this.version  = 0;
		this.name  = paramString;
		this.nodeCache  = new NodeOffsetCache(this);
	}

	public final void open(int paramInt)
	{
		this.recordId  = paramInt;
		try {
			int i = this.name .hashCode();
			String str = storeNamePrefix + i;
			this.chunkStore  = new RecordReader(this, str);
		}catch(Exception localException)
		{
			System.out.println("Error: unable to open Dpdl-Packet");
			throw new RuntimeException(localException.toString());
		}
		try {
			this.chunkHeader  = new ChunkHeader(this);
			byte[] arrayOfByte = new byte[headerSize];
			arrayOfByte = this.chunkStore
					.readBytes(this.recordId, headerSize);
			this.chunkHeader .raw = arrayOfByte;
			this.chunkHeader .input = new ByteArrayInputStream(arrayOfByte);
			this.chunkHeader .dataIn = new DataInputStream(this.chunkHeader .input);
			this.chunkHeader .readNodeDataSize();
			this.chunkHeader .readDataSize();
			this.chunkHeader .readTotalDataSize();
			boolean decoded = this.chunkHeader .readTotalHeaderSize();
			// the header size is taken as the number of bytes actually read
			this.chunkHeader .totalHeaderSize = this.chunkHeader .bytesConsumed();
			if (decoded)
				System.out
						.println("Chunk Header decoded successfully...");

		}catch(Exception localException)
		{
			System.out.println("Error in reading form cached Chunk..");
			throw new RuntimeException(localException.toString());
		}
		this.rootNode  = new BTreeCacheNode(this, 0);
	}

	public final void setListener(DataChunk paramDataChunk)
	{
		this.listener  = paramDataChunk;
	}

	public final byte[] lookup(String paramString)
	{
		this.rootNode  = new BTreeCacheNode(this, 0);
		BTreeCacheNode localBTreeNode2 = this.rootNode ;
		this.lastKey  = paramString;
		while (true) {
			int i;
			for (i = 0; i < localBTreeNode2.keyCount ; ++i) {
				int j = paramString.compareTo(localBTreeNode2.keys [i]);
				if (j == 0) {
					return readData(localBTreeNode2.values [i]);
				}
				if (j >= 0)
					continue;
				break;
			}
			if ((localBTreeNode2.children [i] == 0))
				break;
			localBTreeNode2 = new BTreeCacheNode(this, localBTreeNode2.children [i]);
		}
		return null;
	}

	private byte[] readData(int paramInt)
	{
		byte[] arrayOfByte = new byte[this.listener .dataSize ];
		paramInt += this.chunkHeader .totalHeaderSize 
				+ this.chunkHeader .nodeDataSize ;
		try {
			return this.chunkStore .readBytes(paramInt, arrayOfByte.length);
		}catch(Exception localException)
		{
			System.out.println("unable to get Data from Store...");
			throw new RuntimeException(localException.toString());
		}
	}
}
