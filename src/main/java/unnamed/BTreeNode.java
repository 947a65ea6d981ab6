package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * B-tree node persisted as bytes in the owning tree's NodeStore. Children are stored as node
 * addresses, and a child address of 0 means there is no child.
 */
final class BTreeNode {

    /**
     * Address of the Node
     */
    int nodeAddress;
    /**
     * Nr. of used keys
     */
    int keyCount;
    /**
     * Content: Keys
     */
    String[] keys;
    /**
     * Content: Values
     */
    int[] values;
    /**
     * Addresses of children
     */
    int children[];
    /**
     * Reference to current Tree
     */
    private BTreeStore tree;

    /**
     * creates a new BTree-Node hosted by <i>owner</i>
     */
    BTreeNode(BTreeStore owner) {
        this.tree = owner;
        // There is room for 2*order+1 keys, one more than a node keeps. put() inserts first and
        // splits afterwards, so a node briefly holds the overflow key.
        this.keys = new String[(2 * tree.order) + 1];
        this.values = new int[(2 * tree.order) + 1];
        // Children need one more slot than keys, because a node with n keys has n+1 child links.
        this.children = new int[(2 * tree.order) + 2];

        /* Store new Node in the specified Domain */
        // This reserves the slot at nodeCount before the address is registered, so registerAddress
        // pairs the address with this same index.
        this.tree.storage.nodes[this.tree.storage.nodeCount] = BTreeStore.emptyNode;
        /* create random address */
        int address;
        // The first node created in a store always gets address 1. Every later node draws a random
        // address.
        if (!this.tree.storage.initialized) {
            address = 1;
            this.tree.storage.registerAddress(address);
            this.tree.storage.initialized = true;
        } else {
            address = Math.abs(tree.random.nextInt());
            // Draw again until the address is unused, since the address index must map each
            // address to exactly one slot.
            while (this.tree.storage.addressIndex.containsKey(new Integer(address)))
            {
                address = Math.abs(tree.random.nextInt());
                System.out.println("missed hashing..");
            }
            this.tree.storage.registerAddress(address);
        }
        // Incremented only after registerAddress, which records the index from the old nodeCount.
        this.tree.storage.nodeCount++;
        this.nodeAddress = address;
    }

    /**
     * creates a Node from the upper half of another BTree-Node
     */
    BTreeNode(BTreeStore owner, BTreeNode originalNode) {
        // The this(owner) call allocates and registers a fresh empty node before the upper half is
        // moved into it.
        this(owner);
        /**
         * move 2nd half of original node to the new node
         */
        System.arraycopy(originalNode.keys, tree.order + 1, this.keys, 0, tree.order);
        System.arraycopy(originalNode.values, tree.order + 1, this.values, 0, tree.order);
        System.arraycopy(originalNode.children, tree.order + 1, this.children, 0, tree.order + 1);
        this.keyCount = tree.order;
        // The original keeps keys 0..order-1. The middle key stays in its array but lies past
        // keyCount, so it is no longer saved.
        originalNode.keyCount = tree.order;
        // Both halves are written back here, because put() skips saving a node once it is full.
        originalNode.save();
        this.save();
    }

    /**
     * loads Node with <i>address</i> from the node store
     */
    BTreeNode(BTreeStore owner, int address) {
        this.tree = owner;
        this.keys = new String[(2 * tree.order) + 1];
        this.values = new int[(2 * tree.order) + 1];
        this.children = new int[(2 * tree.order) + 2];
        this.nodeAddress = address;

        /* Load Node with specified address */
        byte[] node;
        // The address index maps an address to its slot number, held as a String.
        if (this.tree.storage.addressIndex.containsKey(new Integer(this.nodeAddress))) {
            String strIndex = this.tree.storage.lookupIndex(this.nodeAddress);
            int index = new Integer(strIndex).intValue();
            node = this.tree.storage.nodes[index];
        } else {
            node = new byte[3];
        }

        if (node == null || node.length == 0) {
            return;
        }
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(node);
            DataInputStream in = new DataInputStream(bytesIn);
            // Layout: keyCount, then keyCount triples of (child, UTF key, value), then one
            // trailing child. save() and buildImage use the same layout.
            keyCount = in.readInt();
            for (int i = 0; i < keyCount; i++) {
                this.children[i] = in.readInt();
                this.keys[i] = in.readUTF();
                this.values[i] = in.readInt();
            }
            // The rightmost child is read after the loop because it has no key of its own.
            this.children[keyCount] = in.readInt();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
    }

    /**
     * adds a key/value pair, splitting a child node when it gets full
     *
     * @param key The <i>Key</i> to Store.
     * @param value The <i>Value</i> to Store.
     */
    public final void put(String key, int value) {
        int i, comp;
        // Keys stay in ascending compareTo order. This scan leaves i at the first key greater than
        // the new key, or at keyCount.
        tree.lastKey = key;

        for (i = 0; i < keyCount; i++) {
            comp = key.compareTo(this.keys[i]);
            // A key that already exists has its value replaced in place. The node shape does not
            // change.
            if (comp == 0) {
                this.values[i] = value;
                this.save();
                return;
            } else if (comp < 0) {
                break;
            }
        }
        /**
         * if children entry of a non-leaf node has keys
         */
        BTreeNode copiedNode = null;
        int newNodeAddress = 0;
        // A non-zero child means this is an inner node, so the key goes down a level.
        if (this.children[i] != 0) {
            /* Store new key in {leaf node} */
            BTreeNode child = new BTreeNode(tree, this.children[i]);
            child.put(key, value);
            /* if node not full return */
            if (child.keyCount < (tree.order + tree.order + 1)) {
                return;
            }
            /* if node is full, 'copy' it into righthand side of this node */
            copiedNode = new BTreeNode(tree, child);
            newNodeAddress = copiedNode.nodeAddress;
            /**
             * promote the middle key of the old Node to this tree level
             */
            key = child.keys[tree.order];
            value = child.values[tree.order];
        }
        /* Move after copying, this will grow the array stepwise */
        System.arraycopy(this.keys, i, this.keys, i + 1, keyCount - i);
        System.arraycopy(this.values, i, this.values, i + 1, keyCount - i);
        // Children shift from i+1, because children[i] stays as the left half and the new right
        // half goes into i+1.
        System.arraycopy(this.children, i + 1, this.children, i + 2, keyCount - i);
        /* put new key,value after 'copying' */
        this.keys[i] = key;
        this.values[i] = value;
        // For a leaf insert this is 0. After a split it is the address of the new right sibling.
        this.children[i + 1] = newNodeAddress;
        keyCount++;

        // A node that has just reached 2*order+1 keys is not saved here. The parent saves it when
        // it splits it.
        if (keyCount < (tree.order + tree.order + 1)) {
            this.save();
        }
    }

    /**
     * Save a B-Tree Node into DPDL-DOMAIN-Storage
     */
    public final void save() {

        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            dataOut.writeInt(keyCount);

            for (int i = 0; i < keyCount; i++) {
                dataOut.writeInt(this.children[i]);
                dataOut.writeUTF(this.keys[i]);
                dataOut.writeInt(this.values[i]);
            }
            dataOut.writeInt(this.children[keyCount]);
            byte[] bytes = bytesOut.toByteArray();

            /*
             * create Node-Store-Image
             */
            this.tree.storage.storeNode(nodeAddress, bytes);

        } catch (IOException e) {
            System.out.println("unable to Store Node()//IO error..");
        }
    }
}
