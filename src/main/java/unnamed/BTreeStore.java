package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlEncDec.EncDecBase;

import java.util.Random;

public final class BTreeStore extends EncDecBase {
	boolean  dirty;
	public NodeStore storage;
	static Random  random = new Random();
	static byte[] privateKey = new byte[0];
	private BTreeNode currentNode;
	int  order ;
	String  lastKey ;

	public BTreeStore()
	{
		this.dirty  = false;
		this.storage  = null;
		this.order  = BTREE_NODE_SIZE;
		this.lastKey  = new String();
		NodeStore localNodeStore = new NodeStore(this);
		localNodeStore.tail  = new byte[DpdlSettings.MAX_DATA_SIZE];
		localNodeStore.nodes  = new byte[DpdlSettings.MAX_NODES][DpdlSettings.NODE_SIZE];
		localNodeStore.cache  = new NodeCache(localNodeStore);
		this.storage  = localNodeStore;
		this.currentNode  = this.storage .nodeCount  == 0 ? new BTreeNode(
				this) : new BTreeNode(this, 1);
	}

	public final void put(String key, byte[] value)
	{
		NodeStore localNodeStore = this.storage ;
		System.arraycopy(value, 0, localNodeStore.tail ,
				localNodeStore.tailLength , value.length);
		int i = localNodeStore.tailLength ;
		localNodeStore.tailLength  += value.length;
		int offset = new Integer(i);
		this.currentNode .put(key, offset);
		if (this.currentNode .keyCount  < (this.order  + this.order  + 1))
			return;
		// root is full: move it to a new address and split it under a new root at address 1
		int j = this.currentNode .nodeAddress ;
		BTreeNode oldRoot = this.currentNode ;
		int oldAddress = oldRoot.nodeAddress ;
		this.currentNode  = new BTreeNode(this);
		int k = this.currentNode .nodeAddress ;
		int l = oldRoot.nodeAddress ;
		int i1 = this.currentNode .nodeAddress ;
		oldRoot.nodeAddress  = this.currentNode .nodeAddress ;
		int i2 = oldRoot.nodeAddress ;
		this.currentNode .nodeAddress  = 1;
		int i3 = this.currentNode .nodeAddress ;
		String str2 = (String) this.storage .addressIndex .get(i2);
		String str3 = (String) this.storage .addressIndex .get(i3);
		this.storage .cache .evict(i2);
		this.storage .cache .evict(i3);
		this.storage .addressIndex .remove(Integer.valueOf(i3));
		this.storage .addressIndex .remove(Integer.valueOf(i2));
		this.storage .addressIndex .put(Integer.valueOf(i2), new String(str2));
		this.storage .addressIndex .put(Integer.valueOf(i3), new String(str3));
		String str4 = (String) this.storage .addressIndex .get(i2);
		String str5 = (String) this.storage .addressIndex .get(i3);
		int i4 = new Integer(str4).intValue();
		int i5 = new Integer(str5).intValue();
		byte[] arrayOfByte1 = this.storage .nodes [i4];
		byte[] arrayOfByte2 = this.storage .nodes [i5];
		this.storage .nodes [i4] = arrayOfByte2;
		this.storage .nodes [i5] = arrayOfByte1;
		BTreeNode localBTreeNode = new BTreeNode(this, oldRoot);
		this.currentNode .keys [0] = oldRoot.keys [this.order ];
		this.currentNode .values [0] = oldRoot.values [this.order ];
		this.currentNode .children [0] = oldRoot.nodeAddress ;
		this.currentNode .children [1] = localBTreeNode.nodeAddress ;
		this.currentNode .keyCount  = 1;
		this.currentNode .save();
	}

}
