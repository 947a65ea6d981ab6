package dpdl.dpdlLibs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import dpdl.ProgramRun;

/** DpdlHttp: getraw and the get/post it inherits from javalite's Http, against a loopback server. */
public class HttpScriptTest
{
	@Test
	public void scriptFetchesAndPostsOverHttp() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] in = ex.getRequestBody().readAllBytes();
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + "\nline2" + (in.length > 0 ? " " + new String(in) : "")).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		try {
			ProgramRun r = new ProgramRun();
			r.write("t.h", "import(\"http\")\n"
					+ "string u = \"http://127.0.0.1:" + server.getAddress().getPort() + "/a\"\n"
					+ "println(\"raw \" + http.getraw(u))\n"
					+ "object g = http.get(u)\n"
					+ "println(\"get \" + g.responseCode() + \" \" + g.text())\n"
					+ "object p = http.post(u, \"hello\")\n"
					+ "println(\"post \" + p.text())\n"
					+ "string none = http.getraw(\"http://127.0.0.1:" + closed + "/\")\n"
					+ "println(none)\n");
			r.run(null, "t.h");
			String out = r.scriptOut();
			assertTrue(r.out, out.contains("\nraw GET /aline2\n"));
			assertTrue(r.out, out.contains("\nget 200 GET /a\nline2\n"));
			assertTrue(r.out, out.contains("\npost POST /a\nline2 hello\n"));
			assertTrue(r.out, out.contains("\nError http: Connection refused\nnull\n"));
		} finally {
			server.stop(0);
		}
	}

	/** a call answered with an error status gives null and closes its connection */
	@Test
	public void anErrorStatusReleasesTheConnection() throws Exception
	{
		int[] afterAnswer = { 0 };
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					in.read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnone".getBytes());
					s.setSoTimeout(5000);
					afterAnswer[0] = in.read();
				}
				catch (Exception e) {
					afterAnswer[0] = -2;
				}
			});
			answer.start();
			assertNull(new DpdlHttp().getraw("http://127.0.0.1:" + server.getLocalPort() + "/"));
			answer.join();
		}
		assertEquals("the client closed its connection", -1, afterAnswer[0]);
	}
}
