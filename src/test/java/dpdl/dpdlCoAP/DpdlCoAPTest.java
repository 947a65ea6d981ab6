package dpdl.dpdlCoAP;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.stream.Collectors;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlDpdlEngine.scripting.ScriptInvoker;

/**
 * CoAP from scripts, run by the start on loopback: a script serves a resource (DpdlCoAPServer), a
 * script client requests it (DpdlCoAPClient) and its functions onResponse / onRequestFailure get
 * the replies. The main script ends with its first request, and each callback makes the next step:
 * callbacks run safely once the main script has ended (they share its interpreter). The last
 * callback ends the program with exit. The lines the scripts mark with "> " are compared.
 */
public class DpdlCoAPTest
{
	/** the script's object command, taken from ScriptInvoker at run time */
	private static String newCommand() throws Exception
	{
		Field f = ScriptInvoker.class.getDeclaredField("newInstanceCommand");
		f.setAccessible(true);
		return (String) f.get(new ScriptInvoker(null));
	}

	private static int freeUdpPort() throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** runs the script (NEW( stands for the object command, PORT for a free port) */
	private static ProgramRun run(String script) throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", script.replace("NEW(", newCommand() + "(").replace("PORT", "" + freeUdpPort()));
		return r.run(null, "t.h");
	}

	/** checks that the script ended with exit(0) and printed the expected "> " lines */
	private static void assertMarked(String expected, ProgramRun r)
	{
		String marked = r.scriptOut().lines().filter(l -> l.startsWith("> ")).collect(Collectors.joining("\n"));
		assertEquals(r.out, expected, marked);
		assertEquals(r.out, 0, r.exit);
	}

	private static final String WAIT_RUNNING =
			"bool up = srv.isRunning()\n"
			+ "while (up == false)\n"
			+ "  sleep(100)\n"
			+ "  up = srv.isRunning()\n"
			+ "endwhile\n";

	@Test
	public void scriptServesResourceSetsItAndStops() throws Exception
	{
		ProgramRun r = run("object srv = NEW(\"DpdlCoAPServer\", PORT, 0, 0, false, \"a/b\", \"text\", \"0x4869\")\n"
				+ "object cl\n"
				+ "object h\n"
				+ "string uri = \"coap://127.0.0.1:PORT/a/b\"\n"
				+ "int step = 0\n"
				+ "func onResponse(string p)\n"
				+ "  step = step + 1\n"
				+ "  println(\"> \" + step + \" [\" + p + \"]\")\n"
				+ "  if (step == 1)\n"
				+ "    println(\"> set \" + srv.setResource(\"a/b\", \"text\", \"0x4a\"))\n"
				+ "    cl.request(uri, \"GET\", null, null, h)\n"
				+ "  elseif (step == 2)\n"
				+ "    cl.request(uri, \"PUT\", \"text\", \"nope\", h)\n"
				+ "  elseif (step == 3)\n"
				+ "    cl.request(uri, \"GET\", null, null, h)\n"
				+ "  else\n"
				+ "    srv.stop()\n"
				+ "    println(\"> running \" + srv.isRunning())\n"
				+ "    exit(0)\n"
				+ "  fi\n"
				+ "end\n"
				+ "println(\"> started \" + srv.start())\n"
				+ "println(\"> running \" + srv.isRunning())\n"
				+ WAIT_RUNNING
				+ "println(\"> running \" + srv.isRunning())\n"
				+ "cl = NEW(\"DpdlCoAPClient\", \"127.0.0.1\", -1, 0, 0)\n"
				+ "h = NEW(\"DpdlCoAPResponseHandler\", cl.getClient())\n"
				+ "cl.request(uri, \"GET\", null, null, h)\n");
		// the initial value is hex-decoded, a value set later is not; a read-only server refuses
		// PUT (4.05, no payload) and keeps its value; isRunning turns true after setup, false on stop
		assertMarked("> started true\n> running false\n> running true\n"
				+ "> 1 [Hi]\n> set true\n> 2 [0x4a]\n> 3 []\n> 4 [0x4a]\n> running false", r);
	}

	@Test
	public void scriptClientGetsPostsPutsAndDeletes() throws Exception
	{
		ProgramRun r = run("object srv = NEW(\"DpdlCoAPServer\", PORT, 0, 0, true, \"res\", \"text\", \"hello\")\n"
				+ "object cl\n"
				+ "object h\n"
				+ "string uri = \"coap://127.0.0.1:PORT/res\"\n"
				+ "int step = 0\n"
				+ "func onResponse(string p)\n"
				+ "  step = step + 1\n"
				+ "  println(\"> \" + step + \" [\" + p + \"]\")\n"
				+ "  if (step == 1)\n"
				+ "    string issued = cl.request(uri, \"PUT\", \"text\", \"0x414243\", h)\n"
				+ "    println(\"> issued \" + issued)\n"
				+ "  elseif (step == 2)\n"
				+ "    cl.request(uri, \"GET\", \"text\", \"\", h)\n"
				+ "  elseif (step == 3)\n"
				+ "    cl.request(uri, \"POST\", \"json\", \"{}\", h)\n"
				+ "  elseif (step == 4)\n"
				+ "    cl.request(uri, \"GET\", null, null, h)\n"
				+ "  elseif (step == 5)\n"
				+ "    cl.request(uri, \"DELETE\", null, null, h)\n"
				+ "  elseif (step == 6)\n"
				+ "    cl.request(uri, \"GET\", null, null, h)\n"
				+ "  else\n"
				+ "    exit(0)\n"
				+ "  fi\n"
				+ "end\n"
				+ "srv.start()\n"
				+ WAIT_RUNNING
				+ "cl = NEW(\"DpdlCoAPClient\", \"127.0.0.1\", -1, 0, 0)\n"
				+ "h = NEW(\"DpdlCoAPResponseHandler\", cl.getClient())\n"
				+ "string r = cl.request(uri, \"PATCH\", \"text\", \"x\", h)\n"
				+ "if (r == null) then println(\"> unknown method: null\")\n"
				+ "cl.request(uri, \"GET\", null, null, h)\n");
		// a 0x body is sent hex-decoded; PUT and POST answer 2.04 with no payload; after DELETE the
		// resource is gone (4.04, no payload)
		assertMarked("> unknown method: null\n"
				+ "> 1 [hello]\n> issued string\n> 2 []\n> 3 [ABC]\n> 4 []\n> 5 [{}]\n> 6 []\n> 7 []", r);
	}

	@Test
	public void scriptObservationGetsTheChangedResource() throws Exception
	{
		ProgramRun r = run("object srv = NEW(\"DpdlCoAPServer\", PORT, 0, 0, false, \"res\", \"text\", \"first\")\n"
				+ "int step = 0\n"
				+ "func onResponse(string p)\n"
				+ "  step = step + 1\n"
				+ "  println(\"> \" + step + \" [\" + p + \"]\")\n"
				+ "  if (step == 1)\n"
				+ "    srv.setResource(\"res\", \"text\", \"second\")\n"
				+ "  else\n"
				+ "    exit(0)\n"
				+ "  fi\n"
				+ "end\n"
				+ "srv.start()\n"
				+ WAIT_RUNNING
				+ "object cl = NEW(\"DpdlCoAPClient\", \"127.0.0.1\", -1, 0, 0)\n"
				+ "object h = NEW(\"DpdlCoAPResponseHandler\", cl.getClient())\n"
				+ "cl.request(\"coap://127.0.0.1:PORT/res\", \"OBSERVE\", null, null, h)\n");
		assertMarked("> 1 [first]\n> 2 [second]", r);
	}

	@Test
	public void aServerOnABusyPortOrStoppedDuringSetupIsNotRunning() throws Exception
	{
		try (DatagramSocket busy = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			ProgramRun r = run("object a = NEW(\"DpdlCoAPServer\", " + busy.getLocalPort() + ", 0, 0, false, \"res\", \"text\", \"x\")\n"
					+ "object b = NEW(\"DpdlCoAPServer\", PORT, 0, 0, false, \"res\", \"text\", \"x\")\n"
					+ "a.start()\n"
					+ "b.start()\n"
					+ "sleep(300)\n"
					+ "b.stop()\n"
					+ "sleep(3000)\n"
					+ "println(\"> running \" + a.isRunning() + \" \" + b.isRunning())\n"
					+ "exit(0)\n");
			// setup on the busy port fails once and reports it; one stopped during setup stays down
			assertMarked("> running false false", r);
			assertEquals(r.out, 1, r.out.split("Dpdl CoAP server setup failed", -1).length - 1);
		}
	}

	@Test(timeout = 20000)
	public void requestsToASilentPortReachOnRequestFailure() throws Exception
	{
		ProgramRun r = run("int failures = 0\n"
				+ "object cl\n"
				+ "object h\n"
				+ "func onResponse(string p)\n"
				+ "  println(\"> response \" + p)\n"
				+ "end\n"
				+ "func onRequestFailure(string p)\n"
				+ "  failures = failures + 1\n"
				+ "  println(\"> \" + p)\n"
				+ "  if (failures == 1)\n"
				+ "    cl.request(\"coap://127.0.0.1:PORT/res\", \"OBSERVE\", null, null, h)\n"
				+ "  else\n"
				+ "    exit(0)\n"
				+ "  fi\n"
				+ "end\n"
				+ "cl = NEW(\"DpdlCoAPClient\", \"127.0.0.1\", -1, 0, 0)\n"
				+ "h = NEW(\"DpdlCoAPResponseHandler\", cl.getClient())\n"
				+ "cl.request(\"coap://127.0.0.1:PORT/res\", \"GET\", null, null, h)\n");
		// an observation that fails is reported as finished
		assertMarked("> Request failure\n> Observation finished", r);
	}
}
