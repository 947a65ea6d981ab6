package unnamed;

import java.io.IOException;

public final class FileSystemException
extends Exception
{
    public FileSystemException(int code)
    {
        // Codes outside 0..15 keep their number but get the generic message.
        super((0 <= code) && (code <= 15) ? messages[code] : messages[0]);
        this.errorCode = (byte)code;
    }

    public FileSystemException(RecordStoreException recordStoreCause)
    {
        // Wraps a store failure as code 14, with the cause's text appended to the message.
        super(messages[14] +recordStoreCause.toString());
        this.errorCode = 14;
    }

    public FileSystemException(IOException ioCause)
    {
        // Wraps an I/O failure as code 15, with the cause's text appended to the message.
        super(messages[15]+ioCause.toString());
        this.errorCode = 15;
    }
    
    private byte errorCode;
    
    /**
     * Indexed by error code, so entries must stay in order and new codes must be appended at the
     * end.
     */
    private static final String[] messages = {

        "File system error.", //Unspecific error in the filesystem
        "File system not found.", //This is normal when trying to open or delete it  1
        "File system not mounted.", //The filesystem has been closed                  2
        "File system already exists.", //Try to create again, no overwrite            3
        "File system is full.", //In other words, couldn't write into rms              4
        "File system is corrupted.", //rms content is different from what expected   5
        "Bad file system name.", //In other words, number of chars is not <= 32       6
        "Bad path.", //Absolute path does not start with /                            7
        "Bad file / directory name.", //Simple file or directory name should not contain / 8
        "Path not found.", //When trying to create a file, directory, or quering it 9
        "File not found.", //When trying to write into a non-existing file          10
        "File / directory already exists.", //When trying to create a *new entity        11
        "Path is not empty.", //When someone tries to delete it                       12
        "Can't delete root directory.", //This is an edge case                        13
        "RecordStore related error:",                                               //14
        "InputOutput related error:"                                                //15
    };
}
