/*
 * Builds a B-tree in memory, appending value bytes to storage.tail and indexing each key with its
 * tail offset. put adds to the root node held in currentNode. When the root reaches 2*order+1 keys
 * it is split: the old root moves to a newly allocated address and a new root takes address 1. The
 * store's address index and slot buffers are then adjusted so that each address points at its
 * node's bytes.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlEncDec.EncDecBase;

import java.util.Random;

public final class BTreeStore extends EncDecBase {
	boolean  dirty;
	public NodeStore storage;
	static Random  random = new Random();
	static byte[] emptyNode = new byte[0];
	private BTreeNode currentNode;
	int  order ;
	String  lastKey ;

	public BTreeStore()
	{
		this.dirty  = false;
		this.storage  = null;
		this.order  = BTREE_NODE_SIZE;
		this.lastKey  = new String();
		NodeStore store = new NodeStore(this);
		// System.arraycopy in put throws once the appended values exceed MAX_DATA_SIZE bytes in
		// total.
		store.tail  = new byte[DpdlSettings.MAX_DATA_SIZE];
		store.nodes  = new byte[DpdlSettings.MAX_NODES][DpdlSettings.NODE_SIZE];
		store.cache  = new NodeCache(store);
		this.storage  = store;
		// An empty store gets a new root node; otherwise the root is loaded from address 1.
		this.currentNode  = this.storage .nodeCount  == 0 ? new BTreeNode(
				this) : new BTreeNode(this, 1);
	}

	public final void put(String key, byte[] value)
	{
		NodeStore store = this.storage ;
		System.arraycopy(value, 0, store.tail ,
				store.tailLength , value.length);
		// The offset is the tail length before the append; a tail of 100 bytes and a 20-byte value
		// give offset 100 and tailLength 120.
		int offset = store.tailLength ;
		store.tailLength  += value.length;
		this.currentNode .put(key, offset);
		if (this.currentNode .keyCount  < (this.order  + this.order  + 1))
			return;
		// root is full: move it to a new address and split it under a new root at address 1
		BTreeNode oldRoot = this.currentNode ;
		this.currentNode  = new BTreeNode(this);
		// The old root takes the new node's allocated address, and the new root takes address 1,
		// so the root stays at a fixed address.
		oldRoot.nodeAddress  = this.currentNode .nodeAddress ;
		int movedAddress = oldRoot.nodeAddress ;
		this.currentNode .nodeAddress  = 1;
		int rootAddress = this.currentNode .nodeAddress ;
		String movedIndex = (String) this.storage .addressIndex .get(movedAddress);
		String rootIndex = (String) this.storage .addressIndex .get(rootAddress);
		// Both addresses are evicted from the node cache before their index entries are replaced
		// with fresh string copies.
		this.storage .cache .evict(movedAddress);
		this.storage .cache .evict(rootAddress);
		this.storage .addressIndex .remove(Integer.valueOf(rootAddress));
		this.storage .addressIndex .remove(Integer.valueOf(movedAddress));
		this.storage .addressIndex .put(Integer.valueOf(movedAddress), new String(movedIndex));
		this.storage .addressIndex .put(Integer.valueOf(rootAddress), new String(rootIndex));
		String movedSlotText = (String) this.storage .addressIndex .get(movedAddress);
		String rootSlotText = (String) this.storage .addressIndex .get(rootAddress);
		// Index values are slot numbers written as decimal strings.
		int movedSlot = new Integer(movedSlotText).intValue();
		int rootSlot = new Integer(rootSlotText).intValue();
		byte[] movedSlotBytes = this.storage .nodes [movedSlot];
		byte[] rootSlotBytes = this.storage .nodes [rootSlot];
		// The two slot buffers trade places, so the bytes held under address 1 and under the moved
		// address swap.
		this.storage .nodes [movedSlot] = rootSlotBytes;
		this.storage .nodes [rootSlot] = movedSlotBytes;
		BTreeNode rightHalf = new BTreeNode(this, oldRoot);
		// The middle key at index order moves up as the new root's only key, with the two halves
		// as its children; with order 2, five keys split at index 2.
		this.currentNode .keys [0] = oldRoot.keys [this.order ];
		this.currentNode .values [0] = oldRoot.values [this.order ];
		this.currentNode .children [0] = oldRoot.nodeAddress ;
		this.currentNode .children [1] = rightHalf.nodeAddress ;
		this.currentNode .keyCount  = 1;
		this.currentNode .save();
	}

}
