package unnamed;

import dpdl.dpdlEncDec.DpdlEncDec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * data abstraction for DPDL-script files
 *
 *
 */
public final class ScriptFile extends DpdlEncDec {

    /**
     * new FileInputStream
     */
    public FileInputStream stream;
    /**
     * length of file
     */
    private long length = 0;
    /**
     * name of file
     */
    private String fileName = null;
    /**
     * private static byte array
     */
    private static byte[] buffer = new byte[bufferSize];

    /**
     * constructor
     *
     * @param name
     */
    public ScriptFile(String name) throws FileNotFoundException {
        this.fileName = name;
        // A failed open throws, so stream is never null.
        stream = new FileInputStream(name);
    }

    public static boolean isReadable(String path) {
        try {
            new ScriptFile(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * reads script bytes from the file
     *
     * @return script bytes
     */
    @Override
    public final byte[] getScript() {
        byte[] data = new byte[scriptSize];
        int b;
        int index = 0;
        try {
            // The loop reads every byte.
            while ((b = stream.read()) != -1) {
                data[index] = (byte) b;
                index++;
            }
        } catch (IOException t) {
            DpdlLogger.log("couldn't get script-byte[] from the specified file..");
        }
        return data;
    }

    /**
     * Fills the shared static buffer, so concurrent calls overwrite each other. The returned array
     * is a copy of just the bytes read.
     */
    public final byte[] readBytes() {
        int data;
        int index = 0;
        try {
            while ((data = stream.read()) != -1) {
                // A file longer than bufferSize throws ArrayIndexOutOfBoundsException.
                buffer[index] = (byte) data;
                index++;
            }
        } catch (IOException t) {
            DpdlLogger.log("couldn't get byte[] from the specified file..");
        }
        return Arrays.copyOf(buffer, index);
    }

    /**
     * get length of script
     *
     * @return length
     */
    public final long getLength() {
        // The length is the number of bytes still available, so it shrinks as the stream is read.
        // If the stream is null, 0 is returned.
        if (stream != null) {
            try {
                length = stream.available();
            } catch (IOException t) {
                DpdlLogger.log("ERROR: unable to determine length() of File");
            }
            return length;
        }
        return length;
    }
}
