package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.util.Hashtable;

final class NodeOffsetCache {
	private boolean  cacheEnabled;
	 Hashtable  entries;
	private BTreeCache owner;

	public NodeOffsetCache(BTreeCache paramBTreeCache)
	{
		this.cacheEnabled  = false;
		this.entries  = null;
		this.owner  = paramBTreeCache;
		this.cacheEnabled  = false;
		this.entries  = new Hashtable(DpdlSettings.MAX_CACHE);
	}
}
