package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of a host file, such as an installed packet.
 */
public class ByteFile {

    private InputStream stream = null;

    public void open(String path) throws IOException {
        this.stream = new FileInputStream(path);
    }

    /** Fills buf with up to len bytes; the rest stays as it is. Returns the count read. */
    public int read(byte[] buf, int len) throws IOException {
        if (this.stream == null)
            throw new IOException("file not open");
        int count = 0;
        while (count < len) {
            int n = this.stream.read(buf, count, len - count);
            if (n < 0)
                break;
            count += n;
        }
        return count;
    }

    public void close() throws IOException {
        if (this.stream != null)
            this.stream.close();
        this.stream = null;
    }
}
