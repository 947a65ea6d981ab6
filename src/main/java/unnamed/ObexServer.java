package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * An OBEX server on a TCP port (tcpobex) and, when there is a Bluetooth adapter, the OBEX Object
 * Push service of this device (btgoep), where ObexFileSender finds it. Each object PUT to it is
 * stored as a file, under its NAME header, in DpdlSettings.DPDL_STORAGE_PATH.
 */
public final class ObexServer extends ServerRequestHandler implements Runnable {

	private SessionNotifier notifier = null;

	/**
	 * The Object Push service on the Bluetooth device, or null without an adapter
	 */
	private SessionNotifier btNotifier = null;

	private volatile boolean closed = false;

	/**
	 * Opens the server port; throws IOException when it cannot be opened.
	 */
	public ObexServer(int port) throws IOException {
		notifier = (SessionNotifier) Connector.open("tcpobex://:" + port);
		try {
			btNotifier = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
		} catch (Exception e) {
			DpdlLogger.log("OBEX server not offered over Bluetooth: " + e.getMessage());
		}
	}

	/**
	 * Accepts OBEX sessions on its own thread until close is called.
	 */
	public void start() {
		new Thread(this).start();
		if (btNotifier != null)
			new Thread(new Runnable() {
				public void run() {
					serve(btNotifier);
				}
			}).start();
	}

	public void close() {
		closed = true;
		try {
			notifier.close();
			if (btNotifier != null)
				btNotifier.close();
		} catch (Exception e) {
			// BlueCove may have shut its stack down first, and then closing throws
		}
	}

	public void run() {
		serve(notifier);
	}

	private void serve(SessionNotifier notifier) {
		while (!closed) {
			try {
				// a client that asks for authentication gets ClientAuthenticator's user and password
				notifier.acceptAndOpen(this, new ClientAuthenticator());
			} catch (Exception e) {
				if (!closed)
					DpdlLogger.log("OBEX server stopped: " + e.getMessage());
				return;
			}
		}
	}

	public int onConnect(HeaderSet request, HeaderSet reply) {
		return ResponseCodes.OBEX_HTTP_OK;
	}

	public int onPut(Operation op) {
		try {
			String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
			if (name == null)
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;

			// only the last part of the name is used, so an object is never stored elsewhere
			File target = new File(DpdlSettings.DPDL_STORAGE_PATH + new File(name).getName());
			InputStream in = op.openInputStream();
			FileOutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			op.close();

			DpdlLogger.log("OBEX object received: " + target.getPath());
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			DpdlLogger.log("OBEX object not stored: " + e.getMessage());
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
