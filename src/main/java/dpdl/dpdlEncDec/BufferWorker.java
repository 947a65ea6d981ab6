package dpdl.dpdlEncDec;

import dpdl.dpdlLogging.DpdlLogger;

import unnamed.RecordStore;

/**
 * Holds one page of a decompressed chunk, read from record 1 of the chunk's cache store.
 */
final class BufferWorker extends DpdlEngineBase {

	byte[] buffer =new byte[4096];
	
	private boolean running   = false;
	private Thread worker  = null;
	private int state=0;
	private RecordStore cache = null; // the chunk's cache store
	
	public BufferWorker(){
		state=0;
	}

	public BufferWorker(String cacheName){
		state=0;
		try {
			cache = new RecordStore().open(cacheName, false);
		} catch (Exception e) {
			DpdlLogger.log("unable to open chunk cache: " + cacheName);
		}
	}

	/**
	 * Loads the page of at most 500 rows, rowSize bytes each, that starts at row first of rows.
	 */
	final byte[] loadPage(int first, int rows, int rowSize){
		buffer = new byte[Math.min(500, rows - first) * rowSize];
		try {
			cache.readRecord(1, buffer, first * rowSize, buffer.length);
		} catch (Exception e) {
			DpdlLogger.log("unable to read chunk cache page at row " + first);
		}
		return buffer;
	}

}
