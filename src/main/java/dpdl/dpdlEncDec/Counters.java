package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlSettings;

public final class Counters {
    private int limit; private boolean enabled; private int minSize;
    private int maxSize; private int hits; private int misses; public int[] uncompressedLengths;
    private DataStore store;

    /**
     * Starts disabled with a limit of 2. uncompressedLengths has one slot per possible data
     * structure, the same length as DataStore.tables.
     */
    public Counters(DataStore owner){
        store = owner; limit = 2; enabled = false; minSize = DpdlEngineBase.mediumLimit; maxSize = DpdlEngineBase.largeLimit;
        hits = 0; misses = 0; uncompressedLengths = new int[DpdlSettings.MAX_DATA_STRUCTURES];

    }
}
