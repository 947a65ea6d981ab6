package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;

/**
 * class for preparing a bluetooth connection
 */
public final class BluetoothConnector implements Runnable{
	
	static {
		// the UUID is only constructed, its value is not kept
		new UUID ("F0E0D0C0B0A000908070605040302010", false);
	}

	@Override
	public void run(){
		try{
			DpdlLogger.log ("preparing to connect...");
			LocalDevice.getLocalDevice ();
			// always fails here; the failure is reported below
			throw null;
		}
		catch(Exception e){
			System.err.println ("Can't initialize bluetooth: " + e);
		}
	}
}
