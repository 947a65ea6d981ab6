package dpdl.dpdlLibs;

public final class NetEndpoint {

	private ServerListener server;
	private SocketClient client;

	/**
	 * Constructor.
	 */
	public NetEndpoint() { 
		this.client = null;
		this.server = null;
	}

	/**
	 * Start server listener
	 * 
	 * @param port
	 * @return succes | {@link boolean}
	 */
	public final boolean startServer(int port) {
		// Each call replaces the reference to any earlier listener without stopping it.
		this.server = new ServerListener(this, port);
		return this.server.startListening();
	}

	/**
	 * Connect to server
	 * 
	 * @param host
	 * @param port
	 * @return succes | {@link boolean}
	 */
	public final boolean connectClient(String host, int port) {
		this.client = new SocketClient(host, port);
		return this.client.connect();
	}

	/**
	 * Sends message
	 * 
	 * @param message
	 * @return success | {@link boolean}
	 */
	public final boolean sendMessage(String message) {
		// Throws NullPointerException before connectClient has been called.
		return this.client.sendMessage(message);
	}

	/**
	 * Receives UTF message
	 * 
	 * @return message | {@link String}
	 */
	public final String receiveMessage() {
		return this.client.readMessage();
	}
}
