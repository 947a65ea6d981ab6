package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Handles file sending to Bluetooth devices over OBEX
 */
public final class ObexFileSender {

	/**
	 * Flag Authenticate
	 */
	private static boolean authenticate = false;
	/**
	 * The device finder used to look up service records
	 */
	private DeviceFinder finder = null;

	/**
	 * Initializes the object with the found Bluetooth device
	 * 
	 * @param finder
	 *            device finder
	 */
	public ObexFileSender(DeviceFinder finder) {
		this.finder = finder;
	}

	/**
	 * Sends the file to the specified Bluetooth device.
	 * 
	 * @param deviceName
	 *            The remote Bluetooth device name
	 * @param authenticationType
	 *            The authentication type: no authentication (0), with
	 *            authentication (1).
	 * @param fileName
	 *            The file to send, or the text of a message if it has no known
	 *            file extension
	 * @return 0: fail, 1: success
	 */
	public synchronized int sendFile(String deviceName, int authenticationType, String fileName) throws IOException {

		// Without a service record there is nothing to connect to, so the call fails with 0 before
		// any session is opened.
		ServiceRecord sr = finder.findServiceRecord(deviceName);
		if (sr == null) {
			DpdlLogger.log("No Profile Found");
			return 0;
		}
		sr.getHostDevice();
		// No security requirement and mustBeMaster false; a null URL falls back to the OBEX service
		// search below.
		String serviceURL = sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		// This is a static field, so the latest call's choice applies to every ObexFileSender
		// instance.
		ObexFileSender.authenticate = (authenticationType == 1);

		if (serviceURL == null) {
			// The search fills connectionUrls; only its first entry is used.
			ObexServiceSearch.search();
			if (ObexServiceSearch.connectionUrls.size() != 0)
				serviceURL = (String) ObexServiceSearch.connectionUrls.elementAt(0);
			else {
				DpdlLogger.log("OBEX service not found");
				return 0;

			}
		}
		DpdlLogger.log("Connecting to " + serviceURL);
		ClientSession clientSession = (ClientSession) Connector.open(serviceURL, Connector.READ_WRITE);

		HeaderSet headerSet = null;
		if (!authenticate) {
			headerSet = clientSession.connect(null);
			int responseCode = headerSet.getResponseCode();
			if (responseCode != ResponseCodes.OBEX_HTTP_OK) {
				DpdlLogger.log("Failed to connect");
				return 0;

			}
		} else // WITH Authentication
		{
			try {
				// 1) set Authenticator at Client
				clientSession.setAuthenticator(new ClientAuthenticator());
				headerSet = clientSession.createHeaderSet();
				// The challenge asks the peer for a user id (the second argument) and gives full
				// access (the third argument).
				headerSet.createAuthenticationChallenge("123", false, true);
				DpdlLogger.log("trying to connect...");
				headerSet = clientSession.connect(headerSet);
				DpdlLogger.log("after connect..");
				if (headerSet != null) {

					// A null header set from connect is neither logged nor treated as a failure.
					if (headerSet.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
						DpdlLogger.log("Request OK");
					} else {
						DpdlLogger.log("Request Failed. code: " + headerSet.getResponseCode());
						clientSession.close();
					}
				}

			} catch (Exception e) {
				// An exception here is only logged, and the method goes on to the PUT.
				DpdlLogger.log("error in auth: " + e.getMessage());
			}

		}

		/*
		 * read the file into the inpustream and posting
		 */

		String clientFileName = null;// /eg: test.txt
		boolean isFile = true;
		byte data[] = null;

		HeaderSet hs = clientSession.createHeaderSet();
		if (fileName.endsWith(".txt")) {
			// Cutting the last 4 characters and appending ".txt" gives back the same name, for
			// example "a/b.txt" stays "a/b.txt".
			clientFileName = fileName.substring(0, (fileName.length() - 4)) + ".txt";
			DpdlLogger.log("client file name: " + clientFileName);
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "text");

		} else if (fileName.endsWith(".jpg")) {
			// ".jpg" becomes ".jpeg", for example "pic.jpg" is sent as "pic.jpeg".
			clientFileName = fileName.substring(0, (fileName.length() - 4)) + ".jpeg";
			DpdlLogger.log("client file name: " + clientFileName);
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "image");
		} else if (fileName.endsWith(".jpeg")) {
			clientFileName = fileName.substring(0, (fileName.length() - 5)) + ".jpeg";
			DpdlLogger.log("client file name: " + clientFileName);
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "image");

		} else if (fileName.endsWith(".vcf")) {
			clientFileName = fileName;
			DpdlLogger.log("client file name: " + clientFileName);
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "text/x-vCard");

		} else if (fileName.endsWith(".vcs")) {
			clientFileName = fileName;
			DpdlLogger.log("client file name: " + clientFileName);
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "text/x-vCal");

		}

		else // Anything else is a text message: send it as the body of a generated .txt file
		{
			// The argument is now message text, not a path, so no file is read below.
			isFile = false;
			// ISO-8859-1 maps each char to one byte, so characters above U+00FF cannot be
			// represented.
			data = fileName.getBytes("iso-8859-1");
			// hashCode can be negative, for example "MSG-12345.txt"; equal texts give the same
			// name.
			clientFileName = "MSG" + fileName.hashCode() + ".txt";
			hs.setHeader(HeaderSet.NAME, clientFileName);
			hs.setHeader(HeaderSet.TYPE, "text");
		}
		// The headers must be complete before put; the body of a file or text message follows
		// through the operation's stream.
		Operation putOperation = clientSession.put(hs);

		if (isFile) {
			// create an Inputstream:
			FileInputStream inStream = new FileInputStream(fileName);

			try {
				int available = inStream.available();
				DpdlLogger.log("File size: " + available);
				// available() is taken as the file size, and a single read() call fills data.
				data = new byte[available];
				inStream.read(data);
				inStream.close();
			} catch (Exception e) {
				DpdlLogger.log("error in reading file");
			}
		}

		OutputStream out = putOperation.openOutputStream();
		out.write(data);
		out.close();
		// The receiver's answer to the PUT tells whether it took the object.
		int putResponse = putOperation.getResponseCode();
		putOperation.close();
		clientSession.disconnect(null);
		clientSession.close();
		return putResponse == ResponseCodes.OBEX_HTTP_OK ? 1 : 0;

	}

}
