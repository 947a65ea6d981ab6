package dpdl.dpdlLibs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public final class ClientHandler extends Thread {

	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private static Vector clients = new Vector();

	/** Constructor.
	 * 
	 * @param socket
	 * 
	 * @throws IOException
	 */
	public ClientHandler(Socket socket) throws IOException {
		this.socket = socket;
		this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
		this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
	}

	/**
	 * Announces the client, relays each message it sends to all clients
	 * and announces its departure when the connection ends.
	 * 
	 */
	public final void run() {

		String socketIpAddr = this.socket.getInetAddress().toString();

		try {
			// Announced before registering, so the joining client does not receive its own join
			// message.
			broadcast(socketIpAddr + " has joined.");
			clients.addElement(this);
			while (true) {
				// Loops until readUTF throws, such as EOFException when the peer closes.
				String msg = socketIpAddr + "#" + this.input.readUTF();
				broadcast(msg);
			}
		} 
		catch (IOException ioe) { ioe.printStackTrace(); } 
		finally {
		    // Removed before the leave broadcast so nothing is written to the closing socket.
		    clients.removeElement(this);
			broadcast(socketIpAddr + " has left.");
			try { this.socket.close(); } 
			catch (IOException ioe) { ioe.printStackTrace(); }
		}
	}

	/**
	 * Sends message to all clients.
	 * 
	 * @param message
	 */
	private static void broadcast(String message) {

		// Holding the Vector's lock keeps joins and leaves from changing the list mid-enumeration.
		synchronized (clients) {
			Enumeration clientElements = clients.elements();
			while (clientElements.hasMoreElements()) {
				ClientHandler client = (ClientHandler) clientElements.nextElement();
				try {
					// Per-output lock keeps concurrent writes to one client from interleaving.
					synchronized (client.output) {
						client.output.writeUTF(message);
					}
					client.output.flush();
				} 
				catch (IOException ioe) {
					// A failed write closes only that client's socket, which ends its handler thread.
					try { client.socket.close(); } catch (IOException e) { }
				}
			}
		}
	}
}
