/*
 * Decodes the int fields at the front of a chunk through dataIn, which BTreeCache.open sets up
 * over raw before calling any read method. Each read method stores one big-endian int and returns
 * true. On an IOException it prints a message, returns false and leaves the field unchanged at 0.
 * bytesConsumed reports how far dataIn has advanced through raw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class ChunkHeader {
	ByteArrayInputStream  input;
	DataInputStream  dataIn ;
	int  nodeDataSize ;
	private int  dataSize ;
	int  totalDataSize ;
	int  totalHeaderSize ;
	byte[] raw;
	private BTreeCache owner;

	public ChunkHeader(BTreeCache owner)
	{
		this.input  = null;
		this.dataIn  = null;
		this.nodeDataSize  = 0;
		this.dataSize  = 0;
		this.totalDataSize  = 0;
		this.totalHeaderSize  = 0;
		this.owner  = owner;
	}

	 final boolean readDataSize()
	{
		try {
			this.dataSize  = this.dataIn .readInt();
			System.out.println("Data size: " + this.dataSize );
			return true;
		}catch(IOException e)
		{
			System.out.println("unable to read DataSize");
		}
		return false;
	}

	 final boolean readNodeDataSize()
	{
		try {
			this.nodeDataSize  = this.dataIn .readInt();
			return true;
		}catch(IOException e)
		{
			System.out.println("unable to read NodeDataSize");
		}
		return false;
	}

	 final boolean readTotalDataSize()
	{
		try {
			this.totalDataSize  = this.dataIn .readInt();
			return true;
		}catch(IOException e)
		{
			System.out.println("unable to read TotalDataSize");
		}
		return false;
	}

	final boolean readTotalHeaderSize()
	{
		try {
			this.totalHeaderSize  = this.dataIn .readInt();
			return true;
		}catch(IOException e)
		{
			System.out.println("unable to read TotalHeaderSize");
		}
		return false;
	}

	final int bytesConsumed()
	{
		int consumed = 0;
		try {
			// available on a byte-array stream is the number of unread bytes, so a 32-byte raw
			// after 16 bytes read gives 16; an IOException yields 0.
			consumed = this.raw .length - this.dataIn .available();
		}catch(IOException e)
		{
		}
		return consumed;
	}
}
