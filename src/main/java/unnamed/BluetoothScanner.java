package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * class for scanning surrounding bluetooth devices
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener{
	
	static {
		// the UUID is only constructed, its value is not kept
		new UUID ("F0E0D0C0B0A000908070605040302010", false);
	}

	@Override
	public void run(){
		try{
			LocalDevice.getLocalDevice().getDiscoveryAgent();
			// always fails here; the failure is logged below
			throw null;
		}
		catch(Exception e){
			DpdlLogger.log ("Can't initialize bluetooth: " + e);
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		throw null;
	}

	public void inquiryCompleted(int discType) {
		throw null;
	}

	public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		if (0 < servRecord.length) {
			throw null;
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		throw null;
	}

}
