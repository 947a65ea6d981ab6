package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Uploads an image resource to a local OBEX server.
 */
public final class ImageUploader implements Runnable {

	/**
	 * run() clears this flag; setting it true again while the image is read makes run throw and
	 * abort.
	 */
	private boolean abortRequested = true;

	/**
	 * Holds the InputStream for the image file to be uploaded.
	 */
	private InputStream is = null;

	/**
	 * Holds a memory buffer that containes the file.
	 */
	private ByteArrayOutputStream buffer = null;

	/**
	 * Holds the current OBEX session.
	 */
	private ClientSession clientSession = null;

	/**
	 * Holds the current OBEX upload operation.
	 */
	private Operation putOperation = null;

	/**
	 * Holds the OBEX output stream for writing our data to the server.
	 */
	private OutputStream outputStream = null;

	/**
	 * Holds the data of the image. The data is only kept during the duration of the
	 * upload.
	 */
	private byte[] data = null;

	/**
	 * Holds the filename of the image
	 */
	private String imageName = null;

	/**
	 * The server URL
	 */
	private String serverUrl = "null";

	public ImageUploader() {
	}

	public final void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public final void run() {
		abortRequested = false;

		try {
			DpdlLogger.log("loading image data");
			// Reads all the data into the buffer
			is = this.getClass().getResourceAsStream("/" + imageName);
			// Reads use 100 KB blocks; the buffer grows past its 100 KB start size for larger
			// images.
			byte readBuffer[] = new byte[100 * 1024];
			int bytesRead;

			buffer = new ByteArrayOutputStream(100 * 1024);

			while (true) {
				// The flag is only checked between reads, so one blocking read still runs to
				// completion before the abort.
				if (abortRequested) {
					// The flag was raised again -> abort the upload, it will get
					// caught outside.
					throw new IOException();
				}
				bytesRead = is.read(readBuffer);
				if (bytesRead == -1) {
					// The whole image has been read.
					data = buffer.toByteArray();
					DpdlLogger.log("loaded");
					break;
				}
				buffer.write(readBuffer, 0, bytesRead);
			}

			// Connect to the server and upload the image through OBEX/PUT
			DpdlLogger.log("connecting...");
			connect();
			DpdlLogger.log("connected");
			int sent = 0;
			// Data is written in 256-byte pieces; for example, 1000 bytes go as 256, 256, 256 and
			// 232.
			int chunkSize = 256;

			// Prepare the put operation
			HeaderSet hs = clientSession.createHeaderSet();
			hs.setHeader(HeaderSet.NAME, imageName);
			// LENGTH tells the server the total size before any body bytes are sent.
			hs.setHeader(HeaderSet.LENGTH, new Long(data.length));

			putOperation = clientSession.put(hs);
			// The body goes out through the PUT operation's stream.
			outputStream = putOperation.openOutputStream();

			// Send the image data
			while (sent != data.length) {

				int numbytes = (data.length - sent) > chunkSize ? chunkSize : (data.length - sent);
				if (outputStream == null) {
					throw new IOException();
				}
				outputStream.write(data, sent, numbytes);
				sent = sent + numbytes;
			}

			// Release the OBEX resources
			outputStream.close();

			// Check for success
			if (ResponseCodes.OBEX_HTTP_OK != putOperation.getResponseCode()) {
				// Both an abort and a rejected PUT end here, so they are treated the same way.
				throw new IOException();
			}
		} catch (IOException e) {
			// Failed or aborted uploads are only cleaned up below.
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Release our allocated resources
		cleanup();
	}

	private void connect() throws IOException {
		// Always the local OBEX server on TCP port 5010; the field's starting value is never used
		// for the connection.
		serverUrl = "tcpobex://localhost:5010";

		// Connect to the server
		DpdlLogger.log("Connecting ... len:" + data.length);

		// The open is synchronized on this; the later calls that use clientSession are not.
		synchronized (this) {
			clientSession = (ClientSession) Connector.open(serverUrl);
		}

		DpdlLogger.log("Uploading Image ... len" + data.length);
		// Attempt to connect to the server device.
		HeaderSet headerSet = null;
		// connect(null) sends no headers.
		headerSet = clientSession.connect(headerSet);

		// Ensure the connection was successful
		if (headerSet.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
			DpdlLogger.log("Error: OBEX_HTTP_ERROR");
			throw new IOException();
		}
	}

	/**
	 * Releases allocated resources
	 */
	private void cleanup() {
		data = null;
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
			is = null;
		}
		if (buffer != null) {
			try {
				buffer.close();
			} catch (IOException e) {
			}
			buffer = null;
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			outputStream = null;
		}
		if (putOperation != null) {
			// The operation is only dropped and never closed, while the session below is
			// disconnected and then closed.
			putOperation = null;
		}
		// disconnect and close are each attempted, so a failed disconnect still lets close run.
		if (clientSession != null) {
			try {
				clientSession.disconnect(null);
			} catch (IOException e) {
			}
			try {
				clientSession.close();
			} catch (IOException e) {
			}
			clientSession = null;
		}
	}
}
