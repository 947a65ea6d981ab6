/*
 * Wraps one TCP connection to a host and port as buffered data streams; connect must succeed
 * before messages are read or sent.
 */
package dpdl.dpdlLibs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class SocketClient {

	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private boolean connected;
	private String host;
	private int port;

	public SocketClient(String host, int port) {
		this.socket = null;
		this.connected = false;
		this.host = host;
		this.port = port;
	}

	public final boolean connect() {

		this.connected = true;

		try {
			this.socket = new Socket(this.host, this.port);
	        this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
	        this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
			return true;
		}
		catch (Exception e) {
			// Any failure, such as an unknown host or a refused connection, reports false.
			this.connected = false;
			return false;
		}
	}

	public final String readMessage() {
		try {
		    // Blocks until a whole length-prefixed message, as written by writeUTF, arrives.
		    return this.input.readUTF();
		}
		catch (IOException e) {
		    e.printStackTrace();
			// Failure returns the four-letter text null, not a null reference.
			return "null";
		}
	}

	public final boolean sendMessage(String message) {
		try {
		    this.output.writeUTF(message);
		    // Without flushing, the message could stay in the output buffer.
		    this.output.flush();
			return true;
		}
		catch (IOException e) {
		    e.printStackTrace();
			return false;
		}
	}
}
