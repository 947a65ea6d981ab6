package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
* A class that manages a stream connection with a Bluetooth device.
* 
* It provides an API to send and receive messages, each framed by a
* five-digit length header.
*/
public final class MessageConnection implements Runnable {

	/**
	 * The listener on this connection
	 */
	ConnectionListener listener;

	/**
	 * The service record of the device
	 */
	private ServiceRecord record = null;

	/**
	 * The security requirement passed when building the connection URL.
	 */
	private int requiredSecurity = 0;

	/**
	 * A flag that tells us if this connection should be cancelled. Once true, it
	 * will remain true.
	 */
	volatile boolean closed;

	/**
	 * The stream connection that is used to connect to the remote device
	 */
	private StreamConnection connection = null;

	/**
	 * The output stream to the remote device. This is where we send messages
	 */
	OutputStream output = null;

	/**
	 * The input stream from the remote device. This is where we receive messages
	 */
	private InputStream input = null;

	/**
	 * A list of pending messages to send.
	 */
	final Hashtable pendingMessages = new Hashtable();

	/**
	 * Constructor for a connection to a service record
	 * 
	 * @param listener
	 *            the listener that should be notified of events for this connection
	 * @param record
	 *            the service record to gain connection details
	 * @param requiredSecurity
	 *            the security requirement for the connection URL
	 */
	public MessageConnection(ConnectionListener listener, ServiceRecord record, int requiredSecurity) {
		this.listener = listener;
		this.record = record;
		this.requiredSecurity = requiredSecurity;
		closed = false;
		connection = null;
		output = null;
		input = null;
	}

	/**
	 * A connection a peer has opened to this device (see BluetoothConnector); it has no record.
	 */
	public MessageConnection(ConnectionListener listener, StreamConnection connection) {
		this(listener, null, 0);
		this.connection = connection;
	}

	/**
	 * Gets the record of the device of this connection.
	 */
	public ServiceRecord getRecord() {
		return record;
	}

	/**
	 * Starts this connection. It returns immediately and fires events when things
	 * happen
	 */
	public synchronized void start() {
		// Start a thread.
		Thread thread = new Thread(this);
		// Reading runs at the highest priority; the writer thread started in run() uses the same
		// priority.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Closes the current connection. This is a one time operation
	 */
	public void close() {

		// The check and the set are separate steps, so two concurrent calls can both get past the
		// check.
		if (!closed) {

			synchronized (this) {
				closed = true;
			}

			// Interrupt the message writer if it was waiting
			synchronized (pendingMessages) {
				// The writer waits on pendingMessages while the queue is empty; without this
				// notify it would never see closed.
				pendingMessages.notify();
			}

			if (output != null) {
				try {
					output.close();
					synchronized (this) {
						output = null;
					}

				} catch (IOException e) {
				}
			}

			if (input != null) {
				try {
					input.close();
					synchronized (this) {
						input = null;
					}

				} catch (IOException e) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
					synchronized (this) {
						connection = null;
					}

				} catch (IOException e) {
				}

			}

		}

	}

	/**
	 * Queues a message to send to the remote device
	 * 
	 * @param key
	 *            a unique id
	 * @param data
	 *            the message to send, in the form of a byte array
	 */
	public void queueMessage(Integer key, byte[] data) {
		// Place the message to the outbound list
		if (data.length > 65531) {
			throw new IllegalArgumentException("Message too long: limit is 65531 bytes");
		}

		synchronized (pendingMessages) {
			// Reusing a key replaces a message that has not been sent yet.
			pendingMessages.put(key, data);
			pendingMessages.notify();
		}

	}

	public void run() {

		String url = null;

		try {
			if (record != null) {

				// false means this side does not need to be master.
				url = record.getConnectionURL(requiredSecurity, false);
				connection = (StreamConnection) Connector.open(url);
			}
			if (connection != null) {

				input = connection.openInputStream();
				output = connection.openOutputStream();

				// Start the message writer.
				Thread thread = new Thread(new MessageWriter(this, this));
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();

				// Notify the listener
				listener.onOpened(this);

			}

		} catch (IOException e) {
			DpdlLogger.log("Failed to open connection or streams for '" + url + "' , Error: " + e.getMessage());
			// The failure is reported through onError, not onClosed or onFailed, and the read loop
			// is skipped.
			close();
			listener.onError("IOException: '" + e.getMessage() + "'");

			return;

		} catch (SecurityException e) {
			DpdlLogger.log("Failed to open connection or streams for '" + url + "' , Error: " + e.getMessage());
			close();
			listener.onError("SecurityException: '" + e.getMessage() + "'");
			return;
		}

		// The read loop
		while (!closed) {

			// Read the next incoming message: a five-digit decimal length
			// followed by the payload.
			// The listener is notified of the result

			byte[] message;
			int len = 0;
			try {
				byte[] header = new byte[5];
				readFully(input, header);
				// Each header byte must be an ASCII digit, for example "00300" gives len 300.
				for (int k = 0; k < 5; k++) {
					int digit = header[k] - '0';
					if (digit < 0 || digit > 9) {
						throw new IOException("Invalid message length header");
					}
					len = len * 10 + digit;
				}
				// len is at most 99999, so the buffer size is bounded.
				message = new byte[len];
				readFully(input, message);
				listener.onData(message);

			} catch (IOException e) {
				close();
				// len is still 0 when the stream ends in the header or when the length is 00000,
				// so both are reported as onClosed.
				if (len == 0) {
					listener.onClosed(this);
				} else {
					listener.onFailed(this, e.getMessage());
				}

			}
		}
	}

	private static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			// read may return fewer bytes than asked for, so the loop continues until the buffer
			// is full.
			int read = stream.read(buffer, offset, buffer.length - offset);
			if (read == -1) {
				// The stream ended before the buffer was filled
				throw new IOException("Input stream closed");
			}
			offset += read;
		}
	}

}
