package dpdl.dpdlLibs;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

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
		// the pauses let each client's handler join the server's list before the next step
		r.write("t.h", "println(\"server \" + DPDLLIB_createServer(0, " + port + ") + \" \" + DPDLLIB_createServer(1, " + port + "))\n"
				+ "println(\"client \" + DPDLLIB_createClient(0, \"127.0.0.1\", " + port + "))\n"
				+ "sleep(500)\n"
				+ "println(\"client \" + DPDLLIB_createClient(1, \"127.0.0.1\", " + port + ") + \" \" + DPDLLIB_createClient(2, \"127.0.0.1\", " + closed + "))\n"
				+ "sleep(500)\n"
				+ "println(\"send \" + DPDLLIB_sendClientData(1, \"hello all\") + \" \" + DPDLLIB_sendClientData(3, \"x\"))\n"
				+ "println(\"0 got \" + DPDLLIB_readClientData(0))\n"
				+ "println(\"0 got \" + DPDLLIB_readClientData(0))\n"
				+ "println(\"1 got \" + DPDLLIB_readClientData(1))\n"
				+ "exit(0)\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\nserver 1 0\n"));
		assertTrue(r.out, out.contains("\nclient 1 0\n"));
		assertTrue(r.out, out.contains("\nsend 1 0\n0 got /127.0.0.1 has joined.\n0 got /127.0.0.1#hello all\n1 got /127.0.0.1#hello all\n"));
	}
}
