package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

/**
 * This the RamStorage, it stores all data in-RAM.
 */
class RamStorage extends DpdlStorage
{
    /** Internal DPDL files work buffer */
    private byte[] workBuffer;

    /** Internal DPDL files data buffer */
    private byte[] dataBuffer;

    /** DPDL script bytes buffer */
    private byte[] scriptBytes;

    /** Loader's temp buffer */
    private byte[] tempBuffer = new byte[ 4096 ];

	/** initialized?*/
	private int initialized = 0;
	
    /**
     * cache is never read or set in this class.
     */
    private DpdlRuntime cache = null;
    
    /**
	 * CTOR
	 */
	public RamStorage() {
		// initialized is an instance field that starts at 0, so on a new object this branch always
		// runs and the else branch cannot be reached.
		if (initialized == 0) {
			allocateBuffers();
            DpdlLogger.log  ("RAM [OK]");
            initialized = 1;
        }
        else {
            DpdlLogger.log ("RAM ok");
        }
	}
	
	/**
	 * CTOR
	 */
	public RamStorage(String metaPath) {
		// The super call must come first, so the buffer sizes used by allocateBuffers are whatever the
		// superclass sets for metaPath.
		super(metaPath);
		if (initialized == 0) {
			allocateBuffers();
            DpdlLogger.log  ("RAM init()");
            initialized = 1;
        }
        else {
            DpdlLogger.log ("RAM ok");
        }
	}

	/**
	 * Allocates the work, data and script buffers
	 */
    private void allocateBuffers() {
        // Sizes come from the superclass fields; a negative size would throw
        // NegativeArraySizeException.
        workBuffer   = new byte[ workBufferSize    ];
        dataBuffer   = new byte[ dataBufferSize    ];
        scriptBytes  = new byte[ scriptBufferSize  ];
	}
    
    /**
     * Releases the work, data and script buffers
     */
    final void releaseBuffers() {
        // After this, getScript returns null until loadScript assigns a new array.
        workBuffer   = null;
        dataBuffer   = null;
        scriptBytes  = null;
    }
    
    /**
     * Returns the DPDL script
     * @return byte[] Script's ScriptData
     */
    public final byte[] getScript() {
    	return scriptBytes;
    }

    /**
     * Loads and decompiles a DPDL script file
     *
     * @param  fileName File name to load and decompile
     * @return int
     */
    final int loadScript( String fileName ) {
        byte[] headerBytes = loadFragmentBytes( fileName );
        int err = decompileHEADER(headerBytes);
        scriptBytes = getDpdlScript();
        return err;
    }
}
