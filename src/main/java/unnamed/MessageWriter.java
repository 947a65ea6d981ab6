package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * MessageWriter extracts pending messages from its partent MessageConnection
 * then sends them. It is asynchronous with creator threads, i.e. it stays alive
 * until its parent MessageConnection is closed.
 */
final class MessageWriter implements Runnable {

	/**
	 * Both fields are given the same connection by MessageConnection; handler is used for the
	 * state and parent for reporting.
	 */
	private MessageConnection handler = null;
	private final MessageConnection parent;

	MessageWriter(MessageConnection handler, MessageConnection parent) {
		this.handler = handler;
		this.parent = parent;
	}

	public void run() {

		while (!handler.closed) {

			byte[] message = null;
			byte[] frame = null;
			Integer key = null;
			Enumeration keys = null;

			synchronized (handler.pendingMessages) {
				// Hashtable keys have no order, so queued messages are not sent in the order they
				// were queued.
				keys = handler.pendingMessages.keys();
				if (keys.hasMoreElements()) {
					key = (Integer) keys.nextElement();
					message = (byte[]) handler.pendingMessages.get(key);

					if (message.length > 0) {
						// Messages starting with '@' are not written, only dropped from the queue
						if (message[0] == '@') {
							handler.pendingMessages.remove(key);
						} else {
							if (message.length > 65531) {
								throw new IllegalArgumentException("Message too long: limit is: 65531 bytes");
							}
							// Frame: five ASCII digits of length, then the payload
							frame = new byte[5 + message.length];
							int length = message.length;
							// Digits are filled from the right, for example length 42 gives
							// "00042".
							for (int k = 4; k >= 0; k--) {
								frame[k] = (byte) ('0' + length % 10);
								length /= 10;
							}
							System.arraycopy(message, 0, frame, 5, message.length);
						}

					} else {
						// An empty message is not written either, only dropped from the queue
						handler.pendingMessages.remove(key);
					}
				}

				// The writer waits while still holding the lock; queueMessage and close wake it up
				// with notify.
				if (handler.pendingMessages.isEmpty()) {
					try {
						handler.pendingMessages.wait();
					} catch (InterruptedException e) {
					}
				}

			}

			// The frame is written outside the lock, so a write that blocks holds up neither
			// queueMessage nor close, which closes the output and so ends the write.
			if (frame != null) {
				try {
					OutputStream out = handler.output;
					out.write(frame);
					out.flush();

					// A message is removed only after a successful flush, so a message that fails
					// to write stays queued; one queued meanwhile under the same key stays too.
					handler.pendingMessages.remove(key, message);
					handler.listener.onSent();
				} catch (IOException e) {
					handler.close();
					handler.listener.onFailed(parent, e.getMessage());

				}
			}

		}

	}

}
