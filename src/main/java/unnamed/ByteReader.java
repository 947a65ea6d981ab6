/*
 * Reads big-endian ints and modified-UTF-8 strings from a byte array, and rethrows any IOException
 * as a FileSystemException with code 15.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteReader
extends ByteArrayInputStream
{
    public ByteReader(byte[] source)
    {
        super(source);
        // The data stream reads through this object, so both share one position and successive
        // reads walk the array in order.
        this.data = new DataInputStream(this);
    }

    public final int readInt()
    throws FileSystemException
    {
        try {
            return this.data.readInt(); //Decorate and rethrow
        }
        catch(IOException iox) {
            throw new FileSystemException(iox);
        }
    }

    public final String readUTF()
    throws FileSystemException
    {
        try {
            return this.data.readUTF(); //Decorate and rethrow
        }
        catch(IOException iox) {
            throw new FileSystemException(iox);
        }
    }

    private DataInputStream data;
}
