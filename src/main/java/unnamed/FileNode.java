/*
 * A file's entire content is one record of its file system: reads load that record and writes
 * replace it whole.
 */
package unnamed;

//A file of the file system, stored in one record.
public final class FileNode
extends Node
{
    protected FileNode(FileSystem fs, Directory parent, Node next, String name, int block)
    {
        super(fs, parent, next, name, block);
    }

    private byte[] readBytes()
    throws FileSystemException
    {
        checkMounted();
        return this.fs.load(this.block);
    }

    public final String readText()
    throws FileSystemException
    {
        // Decodes with the platform default charset.
        return new String(readBytes());
    }

    public final int readInt()
    throws FileSystemException
    {
        // Decodes the first four bytes as a big-endian int; a shorter record throws
        // FileSystemException code 15.
        return new ByteReader(readBytes()).readInt();
    }

    public final void writeBytes(byte[] data) throws FileSystemException
    {
        checkMounted();
        this.fs.replace(this.block, data);
    }

    public final void writeText(String text) throws FileSystemException
    {
        this.fs.replace(this.block, text.getBytes());
    }

    public final void writeInt(int number) throws FileSystemException
    {
        // Encodes the int as four big-endian bytes, the layout readInt decodes.
        ByteWriter wr = new ByteWriter();
        wr.writeInt(number);
        //Now replace my own data
        writeBytes(wr.toByteArray());
    }
}
