package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *	Writes the (DPDL-)Header to an internal buffer
 *
 */
final class HeaderWriter {

    /**
     * Domainstore
     */
    private NodeStore store;
    /**
     * Buffer holding the Header content
     */
    ByteArrayOutputStream buffer;
    /**
     * Output of Header contect
     */
    DataOutputStream out;

    /*
     * constructor
     */
    public HeaderWriter(NodeStore store) {
        /* Store domain object reference */
        this.store = store;
        // All header fields gather in memory. NodeStore reads buffer and out directly to append
        // the header length.
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
        System.out.println("generating HEADER->");
    }

    /**
     * store DataSize in Header
     *
     * @param dataSize
     *
     * @return true/false - status of operation
     */
    final boolean writeDataSize(int dataSize) {
        System.out.println("Data size: " + dataSize);
        try {
            // Each field is a 4-byte big-endian int. Its position in the header depends only on
            // call order.
            this.out.writeInt(dataSize);
            return true;
        } catch (IOException e) {
            System.out.println("unable to store Data size");
            return false;
        }
    }

    /**
     * store NodeSize in Header (Tree-Nodes)
     *
     * @param nodeSize
     *
     * @return true/false - status of operation
     */
    final boolean writeNodeSize(int nodeSize) {
        System.out.println("Node size: " + nodeSize);
        try {
            // A failed write logs the error and returns false. The caller still goes on building
            // the image.
            this.out.writeInt(nodeSize);
            return true;
        } catch (IOException e) {
            System.out.println("unable to store NodeDataSize");
            return false;
        }
    }

    /**
     * store Total ChunkLength in Header
     *
     * @param totalSize
     * @return true/false - status of operation
     */
    final boolean writeTotalSize(int totalSize) {
        System.out.println("Total size: " + totalSize);
        try {
            // The total excludes the header itself; see buildImage.
            this.out.writeInt(totalSize);
            return true;
        } catch (IOException e) {
            System.out.println("unable to store TotalChunkSize");
            return false;
        }
    }
}
