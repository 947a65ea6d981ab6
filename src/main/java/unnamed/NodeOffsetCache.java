/*
 * Holds raw node bytes keyed by node offset for BTreeCacheNode; the Hashtable starts with a
 * capacity of MAX_CACHE, and eviction is left to callers.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.util.Hashtable;

final class NodeOffsetCache {
	private boolean  cacheEnabled;
	 Hashtable  entries;
	private BTreeCache owner;

	public NodeOffsetCache(BTreeCache owner)
	{
		this.cacheEnabled  = false;
		this.owner  = owner;
		this.entries  = new Hashtable(DpdlSettings.MAX_CACHE);
	}
}
