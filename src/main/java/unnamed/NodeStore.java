package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlEncDec.DpdlEncDec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Holds every node as a flat byte array, indexed by insertion order, plus an address-to-index map.
 * It builds the final image from these.
 */
public final class NodeStore {

    /**
     * Domain owning this Storage
     */
    final BTreeStore owner;
    /**
     * Cache for Node/Addresslookups
     */
    NodeCache cache;
    /**
     * Contains flat nodebytes
     */
    byte[][] nodes;
    /**
     * Containing address data
     */
    Hashtable addressIndex;
    /**
     * Header information DataStream
     */
    private HeaderWriter header;
    private Stack stack;
    private byte[] serialized;
    /*
     *Currently occupied nodes
     */
    int nodeCount;
    /* address store */
    private int[] addresses;
    private int[] indexes;
    /* Data offset */
    int dataOffset;
    /* byte representation of the rest of the data*/
    byte[] tail;
    int tailLength;
    /**
     * whether the first node address has been registered
     */
    boolean initialized;

    /**
     * Constructor of a Domain storage object
     *
     * @param owner
     */
    public NodeStore(BTreeStore owner) {
        this.owner = owner;
        this.header = null;
        this.nodeCount = 0;
        this.addressIndex = new Hashtable();
        this.stack = new Stack();
        this.addresses = new int[DpdlSettings.MAX_NODES];
        this.indexes = new int[DpdlSettings.MAX_NODES];
        this.dataOffset = 0;
        this.tailLength = 0;
        this.initialized = false;
    }

    /**
     * Gets the offset/starting position of the Node with <i>address</i>
     *
     * @param address iff <i>address</i> - is igual 0 then 0 will be returned..
     * this occurs when the Node(s) is/are not initialzed (fresh Node)...
     */
    private int nodeOffset(int address) {
        /* if the given node address is igual Zero (NodeStore.Root)
         * return offset 0.. (Default) */
        int offset = 0;
        // Address 0 stands for "no child", so it maps to offset 0.
        if (address == 0) {
            return offset;
        } else {
            String strIndex = lookupIndex(address);
            int index = new Integer(strIndex).intValue();
            // The offset is the sum of the lengths of all earlier slots. Example: slot lengths 10
            // and 20 give slot 2 an offset of 30. This matches the concatenation order in
            // serializeNodes.
            for (int i = 0; i < index; i++) {
                offset = offset + nodes[i].length;
            }
            return offset;
        }
    }

    /**
     * Builds image of the Leaf-Nodes of the Index-Tree
     */
    public final byte[] buildImage() {

        System.out.println("relocating Node addresses...");


        /*
         * relocate all node offsets --> from index to offset 
         * 
         */


        /* Starting address from the Objects */
        int nodeCount = this.nodeCount;
        System.out.println("Nr. of Nodes() to relocate: " + nodeCount);
        System.out.println("Node:: ROOT   0x00");

        byte[] bytes;
        byte[] node;
        // Child addresses are rewritten as byte offsets. Each int keeps its 4 bytes, so node
        // lengths stay the same and offsets worked out in mid-loop stay correct.
        for (int i = nodeCount - 1; i >= 0; i--) {
            node = this.nodes[i];
            try {

                /* Load Node with specified address */

                ByteArrayInputStream bytesIn = new ByteArrayInputStream(node);
                DataInputStream in = new DataInputStream(bytesIn);

                int keyCount = in.readInt();

                int[] children = new int[keyCount + 2];
                String[] keys = new String[keyCount + 1];
                int[] values = new int[keyCount + 1];

                for (int j = 0; j < keyCount; j++) {
                    /*
                     * relocate nodes
                     */
                    children[j] = in.readInt();
                    if (children[j] != 0) {
                        children[j] = nodeOffset(children[j]);
                    }
                    keys[j] = in.readUTF();
                    values[j] = in.readInt();
                }


                children[keyCount] = in.readInt();

                // The trailing child is relocated too. nodeOffset maps 0 back to 0.
                children[keyCount] = nodeOffset(children[keyCount]);
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeInt(keyCount);

                for (int j = 0; j < keyCount; j++) {
                    dataOut.writeInt(children[j]);
                    dataOut.writeUTF(keys[j]);
                    dataOut.writeInt(values[j]);

                }
                dataOut.writeInt(children[keyCount]);

                /**
                 * reset Node content, copy new Node to tree
                 */
                bytes = bytesOut.toByteArray();
                this.nodes[i] = bytes;
            } catch (IOException e) {
                System.out.println("unable to relocate Node offsets --> I/O error..");
            }
        }

        /*
         * generate total data array 
         */
        byte[] nodeData = this.serializeNodes();
        System.out.println("NODE data -size: " + nodeData.length);

        /* arrange the following image-structure:
         * 1) Header
         * 2) Nodes
         * 3) remaining data
         */

        int totalDataSize = tailLength;
        // Image size without the header: the node bytes plus tailLength bytes of remaining data.
        int totalByteSize = nodeData.length + totalDataSize;


        /* Generate Header */
        this.header = new HeaderWriter(this);
        // The header fields are written as node size, data size, total size, in that order,
        // followed by the header length.
        this.header.writeNodeSize(nodeData.length);
        this.header.writeDataSize(totalDataSize);
        this.header.writeTotalSize(totalByteSize);
        /* append the current header length */
        try {
            // The size is taken before this int is written, so the header length does not include
            // its own 4 bytes.
            int headerSize = this.header.out.size();
            this.header.out.writeInt(headerSize);
        } catch (IOException e) {
            System.out.println("ERROR: unable to store effective Header length");
        }

        bytes = this.header.buffer.toByteArray();


        /* Generate DPDL image */
        byte[] dpdlImage = new byte[totalByteSize + bytes.length + 10];
        int offset = 0;

        System.arraycopy(bytes, 0, dpdlImage, 0, bytes.length);
        offset = offset + bytes.length;

        System.arraycopy(nodeData, 0, dpdlImage, offset, nodeData.length);
        offset = offset + nodeData.length;

        // Copies exactly tailLength bytes, so tail must hold at least that many.
        System.arraycopy(tail, 0, dpdlImage, offset, totalDataSize);

        /*
         *  At the very End:
         *  compile the image into the Dpdl format
         */
        return DpdlEncDec.compileDpdlFormat(dpdlImage);
    }

    /**
     * Nodes are concatenated in slot order 0..nodeCount-1, the same order nodeOffset sums over.
     */
    private byte[] serializeNodes() {

        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            for (int i = 0; i < nodeCount; i++) {
                dataOut.write(nodes[i]);
            }
            serialized = bytesOut.toByteArray();
        } catch (IOException e) {
            System.out.println("unable to store Nodes: ");
        }
        return serialized;
    }

    /**
     * Get the amount of Nodes in this Domain (Listsize)
     */
    public final int getEntryCount() {
        return addressIndex.size();
    }

    /**
     * Registers a node address under the current node index
     *
     * @param nodeAddress
     */
    final void registerAddress(int nodeAddress) {
        /* adress to store in Objects hashtable (integers) */
        this.addresses[nodeCount] = nodeAddress;
        /* number/counter to store in nodes hashtable (String) */
        this.indexes[nodeCount] = nodeCount;
        // The index is stored as a String. Every lookup parses it back with new Integer(...).
        addressIndex.put(new Integer(nodeAddress), new String("" + indexes[nodeCount]));
    }

    /**
     * Lookup index in nodes table if there is already address stored
     *
     * @param address
     * @return the index as String, null when the address is not registered
     */
    final String lookupIndex(int address) {
        return (String) this.addressIndex.get(new Integer(address));

    }

    /**
     * Stores a new Node, or overwrites the existing Node with the same
     * address
     */
    final void storeNode(int address, byte[] nodeBytes) {
        /* Node not existing - now adding it*/
        if (!this.addressIndex.containsKey(new Integer(address))) {
            /* register new address */
            registerAddress(address);
            /* store new node */
            this.nodes[nodeCount] = nodeBytes;
            /* set internal pointer to next free node */
            this.nodeCount++;
        } else {
            /* lookup index byte[] from hashtable, convert hashtable-internal
             * string to int	 */
            String strIndex = (String) this.addressIndex.get(new Integer(address));
            int index = new Integer(strIndex).intValue();
            /* overwrite node data with index in nodes table */
            this.nodes[index] = nodeBytes;
        }

    }

}
