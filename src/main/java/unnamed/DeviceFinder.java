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
 * Finds the OBEX Object Push service of a Bluetooth device in range.
 */
public final class DeviceFinder implements DiscoveryListener {

	/**
	 * OBEX Object Push
	 */
	private static final UUID OBEX_OBJECT_PUSH = new UUID(0x1105);

	private final Vector devices = new Vector();
	private final Vector records = new Vector();
	private boolean busy = false;

	public DeviceFinder() {
	}

	/**
	 * Returns the first OBEX Object Push record of the device whose friendly name or address is
	 * deviceName, or null.
	 */
	public ServiceRecord findServiceRecord(String deviceName) {
		Vector found = search(deviceName);
		return found.isEmpty() ? null : (ServiceRecord) found.elementAt(0);
	}

	/**
	 * Runs an inquiry and searches the matching devices (every device when deviceName is null) for
	 * OBEX Object Push; returns the records found.
	 */
	synchronized Vector search(String deviceName) {
		devices.removeAllElements();
		records.removeAllElements();
		try {
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			busy = true;
			if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) busy = false;
			while (busy) wait();
			for (int i = 0; i < devices.size(); i++) {
				RemoteDevice device = (RemoteDevice) devices.elementAt(i);
				if (deviceName != null && !deviceName.equals(device.getBluetoothAddress())
						&& !deviceName.equals(device.getFriendlyName(false)))
					continue;
				busy = true;
				agent.searchServices(null, new UUID[] { OBEX_OBJECT_PUSH }, device, this);
				while (busy) wait();
			}
		} catch (Exception e) {
			DpdlLogger.log("Bluetooth search failed: " + e);
		}
		return records;
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		devices.addElement(device);
	}

	public synchronized void inquiryCompleted(int discType) {
		busy = false;
		notifyAll();
	}

	public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		for (int i = 0; i < servRecord.length; i++)
			records.addElement(servRecord[i]);
	}

	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		busy = false;
		notifyAll();
	}
}
