package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlSettings;

public final class Counters {
    private int limit; private boolean enabled; private int minSize;
    private int maxSize; private int hits; private int misses; public int[] slots;
    private DataStore store;

    /**
     * Starts disabled with a limit of 2. slots has one counter per possible data structure, the
     * same length as DataStore.tables.
     */
    public Counters(DataStore owner){
        store = owner; limit = 2; enabled = false; minSize = DpdlEngineBase.mediumLimit; maxSize = DpdlEngineBase.largeLimit;
        hits = 0; misses = 0; slots = new int[DpdlSettings.MAX_DATA_STRUCTURES];

    }
}
