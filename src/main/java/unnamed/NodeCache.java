package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.util.Hashtable;

final class NodeCache {

    /**
     * owning node store
     */
    private NodeStore store;
    /**
     * serialized Graph-Nodes
     */
    private Hashtable cache;

    /**
     * constructor
     *
     * @param store
     */
    public NodeCache(NodeStore store) {
        this.store = store;
        // The initial table capacity is MAX_CACHE, but the table itself does not enforce that
        // limit.
        this.cache = new Hashtable(DpdlSettings.MAX_CACHE);
    }

    /**
     * Removes a Node with specified <i>address</i> from cache
     *
     * @param address
     */
    final void evict(int address) {
        // Keys are boxed addresses, matching the NodeStore address index.
        this.cache.remove(new Integer(address));
    }
}
