package dpdl.dpdlLibs;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.stream.Collectors;

import org.junit.Test;

import dpdl.ProgramRun;

/** The DPDLLIB_* TCP builtins: NetEndpoint, ServerListener, ClientHandler and SocketClient on loopback. */
public class NetScriptTest
{
	@Test
	public void serverRelaysOneClientsMessageToTheOther() throws Exception
	{
		int port, closed;
		try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket b = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = a.getLocalPort();
			closed = b.getLocalPort();
		}
		ProgramRun r = new ProgramRun();
		// client 0 reads back its own message, so its handler is in the server's list before client 1
		// joins; client 1's handler joins the list before it relays client 1's message
		r.write("t.h", "println(\"server \" + DPDLLIB_createServer(0, " + port + ") + \" \" + DPDLLIB_createServer(1, " + port + "))\n"
				+ "println(\"client \" + DPDLLIB_createClient(0, \"127.0.0.1\", " + port + "))\n"
				+ "println(\"ready \" + DPDLLIB_sendClientData(0, \"ready\"))\n"
				+ "println(\"0 got \" + DPDLLIB_readClientData(0))\n"
				+ "println(\"client \" + DPDLLIB_createClient(1, \"127.0.0.1\", " + port + ") + \" \" + DPDLLIB_createClient(2, \"127.0.0.1\", " + closed + "))\n"
				+ "println(\"send \" + DPDLLIB_sendClientData(1, \"hello all\") + \" \" + DPDLLIB_sendClientData(3, \"x\"))\n"
				+ "println(\"0 got \" + DPDLLIB_readClientData(0))\n"
				+ "println(\"0 got \" + DPDLLIB_readClientData(0))\n"
				+ "println(\"1 got \" + DPDLLIB_readClientData(1))\n"
				+ "exit(0)\n");
		r.run(null, "t.h");
		// the server's accept thread logs at any time: leave its lines out
		String out = r.scriptOut().lines().filter(l -> !l.startsWith("listening for Connections") && !l.startsWith("Connection accepted from"))
				.collect(Collectors.joining("\n", "\n", "\n"));
		assertTrue(r.out, out.contains("\nserver 1 0\n"));
		assertTrue(r.out, out.contains("\nready 1\n0 got /127.0.0.1#ready\nclient 1 0\n"));
		assertTrue(r.out, out.contains("\nsend 1 0\n0 got /127.0.0.1 has joined.\n0 got /127.0.0.1#hello all\n1 got /127.0.0.1#hello all\n"));
	}
}
