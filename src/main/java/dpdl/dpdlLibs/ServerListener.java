package dpdl.dpdlLibs;

import java.net.ServerSocket;
import java.net.Socket;

final class ServerListener implements Runnable {

	private NetEndpoint owner;
	private ServerSocket serverSocket;
	private Thread thread;
	private boolean running;
	private int port;

	/** Constructor.
	 * 
	 * @param owner
	 * @param port
	 */
	ServerListener(NetEndpoint owner, int port) {

		this.owner = owner;
		this.serverSocket = null;
		this.thread = null;
		this.running = false;
		this.port = port;
	}

	public final boolean startListening() {
		
		this.running = true;

		try {
		
			System.out.println("Opening Socket on port: " + this.port);

			this.serverSocket = new ServerSocket(this.port);
			// Start the new Thread in this Object
			this.thread = new Thread(this);
			// Accepting runs on its own thread so startListening returns at once.
			this.thread.start();

			return true;
		} 
		catch (Exception e) {
			this.running = false;
			return false;
		}
	}

	@Override
	public final void run() {
		
		Socket socket = null;
		
		// An error with one connection is reported and closes only that connection; the loop
		// goes on accepting until the server socket is closed.
		while (this.running && !this.serverSocket.isClosed()) {
			try {
				socket = null;
				// Listen and block for new connections
				System.out.println("listening for Connections...");

				// Blocks until a client connects; one handler thread is started per connection.
				socket = this.serverSocket.accept();
				// And finally accept the connection
				System.out.println("Connection accepted from " + socket.getInetAddress());
				new ClientHandler(socket).start(); // start the handler Thread.
			} 
			catch (Exception e) {
				System.out.println("Error in creating server Socket on port " + this.port);
				try { if (socket != null) socket.close(); } catch (Exception ce) { }
			}
		}
	}
}
