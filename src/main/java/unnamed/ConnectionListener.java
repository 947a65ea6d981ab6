package unnamed;

/**
 * 
 * A listener of connection events. These events are dispatched on the
 * connection's reading or writing thread.
 * 
 */
public interface ConnectionListener {

	/**
	 * Fired when a connection between two devices is established.
	 */
	public void onOpened(MessageConnection connection);

	/**
	 * Fired when the connection or its streams could not be opened.
	 * 
	 * @param messageError
	 *            the error description
	 */
	public void onError(String messageError);

	/**
	 * Fired when a new message is received on the specified connection.
	 * 
	 * @param message
	 *            the message received
	 */
	public void onData(byte[] message);

	/**
	 * Fired when a message is sent from this device.
	 */
	public void onSent();

	/**
	 * Fired when sending or receiving a message fails.
	 * 
	 * @param connection
	 *            the connection that failed
	 * @param error
	 *            the error description
	 */
	public void onFailed(MessageConnection connection, String error);

	/**
	 * Fired when reading ends before a message length was read, for example after
	 * close() of class MessageConnection
	 * 
	 * @param connection
	 *            the connection that terminated
	 */
	public void onClosed(MessageConnection connection);
}
