/*
 * Builds a byte array from big-endian ints and modified-UTF-8 strings, and rethrows any
 * IOException as FileSystemException code 15.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteWriter
extends ByteArrayOutputStream
{
    public ByteWriter()
    {
        super();
        // The data stream writes into this buffer, so toByteArray returns everything written, in
        // call order.
        this.data = new DataOutputStream(this);
    }

    /**
     * Sends whole-array writes to write(byte[], int, int), which declares no IOException.
     */
    @Override
    public final void write(byte[] bytes)
    {
        write(bytes, 0, bytes.length);
    }

    public final void writeInt(int specificInt)
    throws FileSystemException
    {
        try {
            this.data.writeInt(specificInt); //Decorate and rethrow
        }
        catch(IOException iox) {
            throw new FileSystemException(iox);
        }
    }

    public final void writeUTF(String text)
    throws FileSystemException
    {
        try {
            this.data.writeUTF(text); //Decorate and rethrow
        }
        catch(IOException iox) {
            throw new FileSystemException(iox);
        }
    }

    private DataOutputStream data;
}
