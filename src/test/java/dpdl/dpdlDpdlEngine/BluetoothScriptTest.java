package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import dpdl.ProgramRun;

/**
 * Bluetooth and OBEX from scripts. There is no radio: two engines run as two devices of BlueCove's
 * emulator (bluecove-emu), switched on by system properties. The host engine keeps the emulator's
 * registry and stays up until the peer is done; the two scripts meet through files in a shared
 * folder.
 */
public class BluetoothScriptTest
{
	/** waitFor(file): waits up to 20 s for the file; touch(file, text) writes it */
	static final String HELPERS = "func waitFor(string f)\n"
			+ "  int k = 0\n"
			+ "  while (exist(f) == 0 && k < 400)\n"
			+ "    sleep(50)\n"
			+ "    k = k + 1\n"
			+ "  endwhile\n"
			+ "end\n"
			+ "func touch(string f, string text)\n"
			+ "  int h = open(f, \"w\")\n"
			+ "  write(h, text)\n"
			+ "  close(h)\n"
			+ "end\n";

	private Path sync;
	private ProgramRun host;
	private ProgramRun peer;

	@Before
	public void twoEmulatedDevices() throws Exception
	{
		sync = Files.createTempDirectory("bt");
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path props = Files.write(sync.resolve("emu.properties"), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n".getBytes());
		host = new ProgramRun();
		host.jvmArgs.add("-Dbluecove.stack=emulator");
		host.jvmArgs.add("-Dbluecove.emu.rmiRegistry=true");
		host.jvmArgs.add("-Dbluecove.emu.rmiRegistryPort=" + port);
		host.jvmArgs.add("-Dbluecove.emulator.properties=" + props);
		peer = new ProgramRun();
		peer.jvmArgs.add("-Dbluecove.stack=emulator");
		peer.jvmArgs.add("-Dbluecove.emu.rmiRegistryPort=" + port);
	}

	/** runs both scripts at once; "SYNC/" in them names the shared folder */
	private void run(String hostScript, String peerScript) throws Exception
	{
		host.write("t.h", HELPERS + hostScript.replace("SYNC/", sync + File.separator));
		peer.write("t.h", HELPERS + peerScript.replace("SYNC/", sync + File.separator));
		ExecutorService both = Executors.newFixedThreadPool(2);
		try {
			Future<?> h = both.submit(() -> host.run(null, "t.h"));
			Future<?> p = both.submit(() -> peer.run(null, "t.h"));
			h.get();
			p.get();
		}
		finally {
			both.shutdownNow();
		}
	}

	private static String group(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void discoveryFindsTheOtherDeviceAndReadsItsAddress() throws Exception
	{
		run("println(\"host \" + DPDLAPI_getServerVisibleBTAddr())\n"
				+ "touch(\"SYNC/up\", \"\")\n"
				+ "waitFor(\"SYNC/done\")\n"
				+ "exit(0)\n",
				"waitFor(\"SYNC/up\")\n"
				+ "println(\"before \" + DPDLAPI_getClientBTAddr(0))\n"
				+ "DPDLAPI_discoverBTDevices()\n"
				+ "int k = 0\n"
				+ "while (DPDLAPI_discoverBTFinished() == 0 && k < 400)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"found \" + DPDLAPI_discoverBTFinished() + \" \" + DPDLAPI_getClientBTAddr(0) + \" \" + DPDLAPI_getClientBTAddr(1))\n"
				+ "println(\"self \" + DPDLAPI_getServerBTAddr())\n"
				+ "touch(\"SYNC/done\", \"\")\n");
		String address = group("host ([0-9A-F]{12})\n", host.scriptOut());
		assertTrue(peer.out, peer.scriptOut().contains("before null\nfound 1 " + address + " null\n"));
		assertTrue(peer.out, !address.equals(group("self ([0-9A-F]{12})\n", peer.scriptOut())));
		assertEquals(host.out, 0, host.exit);
	}

	@Test
	public void serverAndClientExchangeLinesClearTheirBuffersAndDisconnect() throws Exception
	{
		// the client: "early" waits for a connection and is dropped by clearClientTX; "@hidden" is
		// never sent; clearClientRX drops the second of the server's two lines
		run("int h = DPDLAPI_createBTClient(0, 0, 0, 0, 0)\n"
				+ "DPDLAPI_sendClientData(h, \"early\")\n"
				+ "DPDLAPI_clearClientTX(h)\n"
				+ "int k = 0\n"
				+ "while (DPDLAPI_discoveryClientFinished(h) == 0 && k < 200)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "touch(\"SYNC/up\", \"\")\n"
				+ "k = 0\n"
				+ "while (DPDLAPI_serviceDiscoveryClientFinished(h) == 0 && k < 400)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"client linked \" + DPDLAPI_serviceDiscoveryClientFinished(h))\n"
				+ "string s = DPDLAPI_readClientData(h)\n"
				+ "k = 0\n"
				+ "while (s == \"null\" && k < 200)\n"
				+ "  sleep(50)\n"
				+ "  s = DPDLAPI_readClientData(h)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"client got \" + s)\n"
				+ "DPDLAPI_sendClientData(h, \"@hidden\")\n"
				+ "DPDLAPI_sendClientData(h, \"hello from client\")\n"
				+ "sleep(500)\n"
				+ "DPDLAPI_clearClientRX(h)\n"
				+ "println(\"client cleared \" + DPDLAPI_readClientData(h))\n"
				+ "k = 0\n"
				+ "while (DPDLAPI_serviceDiscoveryClientFinished(h) == 1 && k < 200)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"client linked \" + DPDLAPI_serviceDiscoveryClientFinished(h))\n"
				+ "exit(0)\n",
				"waitFor(\"SYNC/up\")\n"
				+ "println(\"server \" + DPDLAPI_createBTServer(0, 0, 0, 0) + \" \" + DPDLAPI_searchClientsOnServer())\n"
				+ "int k = 0\n"
				+ "while (DPDLAPI_discoveryServerFinished() == 0 && k < 400)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "k = 0\n"
				+ "while (DPDLAPI_serviceDiscoveryServerFinished() == 0 && k < 400)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"clients \" + DPDLAPI_connectServerToClients())\n"
				+ "DPDLAPI_sendServerData(\"one\")\n"
				+ "DPDLAPI_sendServerData(\"two\")\n"
				+ "string s = DPDLAPI_readServerData()\n"
				+ "k = 0\n"
				+ "while (s == \"null\" && k < 200)\n"
				+ "  sleep(50)\n"
				+ "  s = DPDLAPI_readServerData()\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(\"server got \" + s)\n"
				+ "sleep(300)\n"
				+ "println(\"server then \" + DPDLAPI_readServerData())\n"
				+ "println(\"disconnect \" + DPDLAPI_disconnectServerToClients())\n");
		assertTrue(peer.out, peer.scriptOut().contains("server 1 1\nclients 1\nserver got hello from client\nserver then null\ndisconnect 1\n"));
		// the client may read the server's two lines in either order
		assertTrue(host.out, host.scriptOut().matches("(?s).*client linked 1\nclient got (one|two)\nclient cleared null\nclient linked 0\n.*"));
		assertEquals(host.out, 0, host.exit);
	}

	@Test
	public void obexTextAndFileReachTheObexServerAndAnImageGoesOverTcpObex() throws Exception
	{
		// ImageUploader always sends to tcpobex://localhost:5010
		try (ServerSocket s = new ServerSocket(5010)) {
		}
		catch (Exception e) {
			Assume.assumeNoException(e);
		}
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, x * 6 << 16 | y * 8);
		Files.createDirectories(host.dir.resolve("img"));
		ImageIO.write(image, "png", host.dir.resolve("img/pic.png").toFile());
		// the image is a resource ("/" + name) of the uploading engine
		host.jvmArgs.add("-Xbootclasspath/a:" + host.dir.resolve("img"));
		byte[] data = "first line\nsecond line\n".getBytes();
		peer.write("files/data.txt", new String(data));
		// the receiving side cannot store an object named as one of its folders
		peer.write("files/busy.txt", "x");
		Files.createDirectories(host.dir.resolve("busy.txt"));

		run("println(\"obex \" + DPDLAPI_createObexServer(5010))\n"
				+ "println(\"image \" + DPDLAPI_sendObexImage(\"pic.png\"))\n"
				+ "touch(\"SYNC/up\", DPDLAPI_getServerBTAddr())\n"
				+ "waitFor(\"SYNC/done\")\n"
				+ "exit(0)\n",
				"waitFor(\"SYNC/up\")\n"
				+ "int f = open(\"SYNC/up\", \"r\")\n"
				+ "string to = read(f)\n"
				+ "close(f)\n"
				// the second argument of sendObex is 1: the text goes with OBEX authentication
				+ "println(\"text \" + DPDLAPI_sendObex(to, 1, \"hello obex\"))\n"
				+ "println(\"file \" + DPDLAPI_sendObexFile(to, 5010, \"files/data.txt\"))\n"
				+ "println(\"refused \" + DPDLAPI_sendObexFile(to, 5010, \"files/busy.txt\"))\n"
				+ "touch(\"SYNC/done\", \"\")\n");
		// the upload thread logs while the script goes on
		assertTrue(host.out, host.scriptOut().contains("obex 1\n") && host.scriptOut().contains("image 1\n"));
		assertTrue(peer.out, peer.scriptOut().contains("text 1\n"));
		assertTrue(peer.out, peer.scriptOut().contains("file 1\n"));
		assertTrue(peer.out, peer.scriptOut().contains("refused 0\n"));
		assertEquals("hello obex", new String(Files.readAllBytes(host.dir.resolve("MSG" + "hello obex".hashCode() + ".txt"))));
		assertArrayEquals(data, Files.readAllBytes(host.dir.resolve("data.txt")));
		assertArrayEquals(Files.readAllBytes(host.dir.resolve("img/pic.png")), Files.readAllBytes(host.dir.resolve("pic.png")));
	}

	@Test
	public void withoutAnAdapterTheCallsGiveTheirFailureAnswers() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(DPDLAPI_createBTServer(0, 0, 0, 0) + \" \" + DPDLAPI_createBTClient(0, 0, 0, 0, 0))\n"
				+ "DPDLAPI_discoverBTDevices()\n"
				+ "int k = 0\n"
				+ "while (DPDLAPI_discoverBTFinished() == 0 && k < 100)\n"
				+ "  sleep(50)\n"
				+ "  k = k + 1\n"
				+ "endwhile\n"
				+ "println(DPDLAPI_discoverBTFinished() + \" \" + DPDLAPI_getClientBTAddr(0) + \" \" + DPDLAPI_getServerBTAddr())\n"
				+ "println(DPDLAPI_sendObex(\"nobody\", 0, \"x\") + \" \" + DPDLAPI_sendObexFile(\"nobody\", 0, \"x.txt\"))\n"
				+ "println(DPDLAPI_connectServerToClients() + \" \" + DPDLAPI_readServerData() + \" \" + DPDLAPI_sendClientData(0, \"x\") + \" \" + DPDLAPI_readClientData(0))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\n-1 -1\n"));
		assertTrue(r.out, r.scriptOut().contains("\n1 null null\n"));
		assertTrue(r.out, r.scriptOut().contains("\n0 0\n-1 null -1 null\n"));
		assertEquals(r.out, 0, r.exit);
	}
}
