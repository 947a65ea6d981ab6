package dpdl.dpdlEncDec;

/**
 * Holds a fixed 4096-byte buffer. The constructor only resets state to 0.
 */
final class BufferWorker extends DpdlEngineBase {

	byte[] buffer =new byte[4096];
	
	private boolean running   = false;
	private Thread worker  = null;
	private int state=0;
	
	public BufferWorker(){
		state=0;
	}

}
