package dpdl.dpdlDpdlEngine;

/**
 * The value of a byte field: one byte, or the bytes of a wider field.
 */
public final class ByteWrapper
{
	private byte[] bytes;

	public ByteWrapper(byte b)
	{
		bytes = new byte[]{b};
	}

	public ByteWrapper(byte[] b)
	{
		bytes = b;
	}

	public final byte getByte()
	{
		return bytes[0];
	}

	public final byte[] getBytes()
	{
		return bytes;
	}

	public String toString()
	{
		return new String(bytes);
	}
}
