package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * The message framing of MessageConnection and MessageWriter (five ASCII length digits, then the
 * payload) over a stream pair, and the events they report.
 */
public class MessageConnectionTest
{
	/** the far end: the test writes what the connection reads and reads what it writes */
	static class Streams implements StreamConnection
	{
		final PipedOutputStream remote = new PipedOutputStream();
		final PipedInputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Streams() throws Exception
		{
			in = new PipedInputStream(remote);
		}

		public InputStream openInputStream() { return in; }
		public DataInputStream openDataInputStream() { return new DataInputStream(in); }
		public OutputStream openOutputStream() { return out; }
		public DataOutputStream openDataOutputStream() { return new DataOutputStream(out); }
		public void close() { }

		String written() { synchronized (out) { return out.toString(); } }
	}

	/** records the events as text: "opened", "data:<text>", "closed", "failed", "sent" */
	static final class Events implements ConnectionListener
	{
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

		public void onOpened(MessageConnection c) { events.add("opened"); }
		public void onError(String e) { events.add("error"); }
		public void onData(byte[] m) { events.add("data:" + new String(m)); }
		public void onSent() { events.add("sent"); }
		public void onFailed(MessageConnection c, String e) { events.add("failed"); }
		public void onClosed(MessageConnection c) { events.add("closed"); }

		String next() throws InterruptedException
		{
			String e = events.poll(5, TimeUnit.SECONDS);
			return e == null ? "timeout" : e;
		}
	}

	@Test
	public void messagesStartingWithAtAndEmptyOnesAreDroppedAndTheRestFramed() throws Exception
	{
		Streams s = new Streams();
		Events l = new Events();
		MessageConnection c = new MessageConnection(l, s);
		// the writer takes keys 5, 4, 3 in this order: a message it never removes would block "hi"
		c.queueMessage(5, "@drop".getBytes());
		c.queueMessage(4, new byte[0]);
		c.queueMessage(3, "hi".getBytes());
		c.start();
		// the writer starts before onOpened is reported, so "sent" may come first
		String two = l.next() + " " + l.next();
		assertTrue(two, two.equals("opened sent") || two.equals("sent opened"));
		assertEquals("00002hi", s.written());
		c.queueMessage(7, new byte[42]);
		assertEquals("sent", l.next());
		assertTrue(s.written().startsWith("00002hi00042"));
		c.close();
	}

	@Test
	public void readMessagesThenAnEndInsideAHeaderClosesAndInsideAPayloadFails() throws Exception
	{
		Streams s = new Streams();
		Events l = new Events();
		new MessageConnection(l, s).start();
		s.remote.write("00003abc00000".getBytes());
		s.remote.close();
		assertEquals("opened", l.next());
		assertEquals("data:abc", l.next());
		assertEquals("data:", l.next());
		assertEquals("closed", l.next());

		s = new Streams();
		new MessageConnection(l, s).start();
		s.remote.write("00001x00005ab".getBytes());
		s.remote.close();
		assertEquals("opened", l.next());
		assertEquals("data:x", l.next());
		assertEquals("failed", l.next());
	}

	@Test
	public void aBlockedWriteHoldsUpNeitherQueueingNorClose() throws Exception
	{
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		// the far end reads nothing: a write blocks until the output is closed
		Streams s = new Streams() {
			public OutputStream openOutputStream() {
				return new OutputStream() {
					public void write(int b) throws IOException {
						writing.countDown();
						try { closed.await(); } catch (InterruptedException e) { }
						throw new IOException("closed");
					}
					public void close() { closed.countDown(); }
				};
			}
		};
		Events l = new Events();
		MessageConnection c = new MessageConnection(l, s);
		c.queueMessage(1, "hi".getBytes());
		c.start();
		writing.await();
		Thread t = new Thread(() -> { c.queueMessage(2, "more".getBytes()); c.close(); });
		t.start();
		t.join(5000);
		closed.countDown();
		assertFalse(t.isAlive());
	}
}
