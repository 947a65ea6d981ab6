package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * class for preparing a bluetooth connection
 */
public final class BluetoothConnector implements Runnable{
	
	// the UUID of the service this device offers; BluetoothScanner searches for it
	static final UUID serviceUuid = new UUID ("F0E0D0C0B0A000908070605040302010", false);

	private final ConnectionListener listener;
	private final Vector connections = new Vector();
	private StreamConnectionNotifier notifier = null;
	private volatile boolean ready = false;
	private volatile boolean closed = false;

	/**
	 * @param listener
	 *            the listener of the connections that peers open to this device
	 */
	public BluetoothConnector(ConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void run(){
		try{
			DpdlLogger.log ("preparing to connect...");
			// Made discoverable under the general inquiry access code so that a general inquiry,
			// as BluetoothScanner runs, can find this device.
			LocalDevice.getLocalDevice ().setDiscoverable (DiscoveryAgent.GIAC);
			// offers the service, then serves every peer that connects to it
			notifier = (StreamConnectionNotifier) Connector.open ("btspp://localhost:" + serviceUuid + ";name=dpdl");
			// Set only after the notifier opened, so isReady stays false if opening fails.
			ready = true;
			while (!closed) {
				// acceptAndOpen blocks until a peer connects; closing the notifier makes it throw,
				// which ends this loop.
				MessageConnection connection = new MessageConnection (listener, notifier.acceptAndOpen());
				connections.addElement (connection);
				connection.start();
			}
		}
		catch(Exception e){
			// After close() the exception is the expected way out of the loop, so it is not
			// reported.
			if (!closed)
				System.err.println ("Can't initialize bluetooth: " + e);
		}
	}

	/** true once the service is offered */
	public boolean isReady() {
		return ready;
	}

	/** stops offering the service and closes the connections */
	public void close() {
		// Set before the notifier is closed so the exception this causes in run() stays silent.
		closed = true;
		try {
			if (notifier != null) notifier.close();
		} catch (Exception e) {
		}
		for (int i = 0; i < connections.size(); i++)
			((MessageConnection) connections.elementAt(i)).close();
	}
}
