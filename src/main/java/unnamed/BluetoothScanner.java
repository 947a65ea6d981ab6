package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * class for scanning surrounding bluetooth devices
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener{
	
	// the UUID of the service that BluetoothConnector offers; the scan searches every device for it
	static final UUID serviceUuid = new UUID ("F0E0D0C0B0A000908070605040302010", false);

	private final Vector devices = new Vector();
	private final Vector records = new Vector();
	private boolean searching = false;
	private volatile boolean inquiryFinished = false;
	private volatile boolean finished = false;

	@Override
	public void run(){
		try{
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// the inquiry and each service search report through the methods below
			synchronized (this) {
				// If the inquiry does not start, inquiryCompleted will not be called, so skip the
				// wait.
				if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) inquiryFinished = true;
				while (!inquiryFinished) wait();
				for (int i = 0; i < devices.size(); i++) {
					// Set while this monitor is held; serviceSearchCompleted needs the monitor, so
					// its reset cannot be lost before wait() runs.
					searching = true;
					agent.searchServices(null, new UUID[] { serviceUuid }, (RemoteDevice) devices.elementAt(i), this);
					while (searching) wait();
				}
			}
		}
		catch(Exception e){
			DpdlLogger.log ("Can't initialize bluetooth: " + e);
		}
		// Also set after a failure, so callers polling isInquiryFinished or isFinished do not wait
		// forever.
		inquiryFinished = true;
		finished = true;
	}

	/** the devices found by the inquiry */
	public Vector getDevices() {
		return devices;
	}

	/** the service records of BluetoothConnector's service found on those devices */
	public Vector getRecords() {
		return records;
	}

	/** true once the inquiry has ended */
	public boolean isInquiryFinished() {
		return inquiryFinished;
	}

	/** true once the inquiry and every service search have ended, or the scan failed */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Not synchronized; Vector's own methods are.
	 */
	public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		devices.addElement(device);
	}

	public synchronized void inquiryCompleted(int discType) {
		inquiryFinished = true;
		notifyAll();
	}

	public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		if (0 < servRecord.length) {
			for (int i = 0; i < servRecord.length; i++) records.addElement(servRecord[i]);
		}
	}

	/**
	 * Wakes run() so it can start the search on the next device.
	 */
	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		searching = false;
		notifyAll();
	}

}
