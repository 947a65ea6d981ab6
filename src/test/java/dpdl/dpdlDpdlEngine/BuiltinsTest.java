package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

import dpdl.ProgramRun;

/**
 * The builtins and DPDLAPI_* engine calls a script makes, each through a script run by the start.
 */
public class BuiltinsTest
{
	private static int count(String text, String part)
	{
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	/** the value printed after "name " on a line of the script's output */
	private static String value(ProgramRun r, String name)
	{
		for (String line : r.scriptOut().split("\n"))
			if (line.startsWith(name + " "))
				return line.substring(name.length() + 1);
		throw new AssertionError("no line " + name + " in:\n" + r.out);
	}

	@Test
	public void consolePrintsAndReadsStdinLineByLine() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"a\", 1, \"b\")\n"
			+ "print(\"no newline\")\n"
			+ "println(\"|\")\n"
			+ "println(\"got: \" + readln())\n"
			+ "string s = readln()\n"
			+ "println(\"then: \" + s)\n");
		r.run("first line\nsecond line\n", "t.h");
		assertTrue(r.out, r.scriptOut().contains("a1b\nno newline|\ngot: first line\nthen: second line\n"));
	}

	@Test
	public void textFilesByHandle() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "int h = open(\"f.txt\", \"w\")\n"
			+ "write(h, \"one\", 1)\n"
			+ "write(h, \"two\")\n"
			+ "close(h)\n"
			+ "int a = open(\"f.txt\", \"a\")\n"
			+ "writeStream(a, \"three\\n\")\n"
			+ "close(a)\n"
			+ "int rd = open(\"f.txt\", \"r\")\n"
			+ "println(\"eof \" + eof(rd))\n"
			+ "string l = read(rd)\n"
			+ "while (l != \"null\")\n"
			+ "  println(\"read \" + l)\n"
			+ "  l = read(rd)\n"
			+ "endwhile\n"
			+ "println(\"eof \" + eof(rd))\n"
			+ "println(\"mode \" + open(\"f.txt\", \"x\") + \" missing \" + open(\"no/none.txt\", \"r\"))\n"
			+ "close(9)\n"
			+ "println(\"not reached\")\n");
		r.run(null, "t.h");
		assertEquals("one1\ntwo\nthree\n", new String(Files.readAllBytes(r.dir.resolve("f.txt"))));
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("eof 0\nread one1\nread two\nread three\neof 1\n"));
		assertTrue(r.out, out.contains("mode -1 missing -1\n"));
		// a handle with no open file raises the script error and ends the script
		assertTrue(r.out, out.contains("Invalid file handle"));
		assertFalse(r.out, out.contains("not reached"));
	}

	@Test
	public void directoryListingAndExistence() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("d/x.txt", "");
		r.write("t.h", "println(\"list\" + listFiles(\"d\"))\n"
			+ "println(\"f0 \" + getFile(0) + \" f1 \" + getFile(1))\n"
			+ "println(\"exist \" + exist(\"d/x.txt\") + exist(\"d/y.txt\"))\n"
			+ "println(\"nodir \" + listFiles(\"nodir\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("list, x.txt\nf0 x.txt f1 null\nexist 10\nnodir null\n"));
	}

	@Test
	public void memoryArrays() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"alloc \" + allocMemArray(2, 10) + allocMemArray(3, 5))\n"
			+ "println(\"put \" + putMemArrayInt(2, 42) + putMemArrayInt(2, 7) + putMemArrayStr(3, \"abc\") + putMemArrayStr(3, \"de\"))\n"
			+ "println(\"get \" + getMemArrayInt(2, 1) + getMemArrayStr(3, 1) + getMemArrayInt(2, 0))\n"
			+ "println(\"size \" + getMemArraySize(2) + getMemArraySize(3))\n"
			+ "println(\"in \" + isInArr(3, \"abc\") + isInArr(3, \"zz\"))\n"
			+ "println(\"bad \" + allocMemArray(30, 5) + \" \" + allocMemArray(-1, 5))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("alloc 23\nput 0101\nget 7de42\nsize 22\nin 10\nbad -1 -1\n"));
	}

	@Test
	public void typesAndConversion() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "float f = 2.5\n"
			+ "double d = to_double(3.25)\n"
			+ "long lg = currentTimeMillis()\n"
			+ "object o = cast(7)\n"
			+ "println(\"typeof \" + typeof(1) + \" \" + typeof(\"s\") + \" \" + typeof(f) + \" \" + typeof(d) + \" \" + typeof(lg) + \" \" + typeof(true) + \" \" + typeof(o))\n"
			+ "println(\"convert \" + convert(\"int\", \"12\") + \" \" + convert(\"float\", 3) + \" \" + convert(\"double\", \"1.5\") + \" \" + convert(\"string\", 9) + \" \" + convert(\"bool\", 1))\n"
			+ "int ci = convert(\"int\", \"12\") + 1\n"
			+ "println(\"sum \" + ci)\n"
			+ "println(\"to \" + to_int(f) + \" \" + to_int(d) + \" \" + to_float(3) + \" \" + to_double(f))\n"
			+ "println(\"hash \" + hash(\"abc\"))\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("typeof int string float double long bool int\n"));
		assertTrue(r.out, out.contains("convert 12 3.0 1.5 9 -1\nsum 13\nto 2 3 3.0 2.5\nhash " + "abc".hashCode() + "\n"));
	}

	@Test
	public void mathStringsAndTime() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"math \" + mod(7, 3) + \" \" + abs(-4) + \" \" + sqrt(6.25) + \" \" + nextInt(2) + nextInt(2) + nextInt(2))\n"
			+ "println(\"rand \" + randInt(5, 7) + randInt(5, 7) + randInt(5, 7) + randInt(5, 7))\n"
			+ "println(\"str \" + substring(\"hello\", 1, 4) + \" \" + replace(\"a-b-c\", \"-\", \"+\") + \" \" + strlen(\"hello\") + \" \" + endsWith(\"f.h\", \".h\") + endsWith(\"f.h\", \".c\"))\n"
			+ "println(\"parse \" + parseInt(\" 42 \") + \" \" + parseInt(\"x\"))\n"
			+ "println(\"millis \" + currentTimeMillis())\n"
			+ "println(\"stamp \" + getDateStamp())\n"
			+ "println(\"year \" + getDateField(1))\n"
			+ "println(\"time \" + getTime())\n"
			+ "setStartTime()\n"
			+ "sleep(150)\n"
			+ "println(\"elapsed \" + getEndTime())\n");
		long before = System.currentTimeMillis();
		r.run(null, "t.h");
		Calendar now = Calendar.getInstance();
		assertEquals("1 4 2.5 121", value(r, "math"));
		assertTrue(r.out, value(r, "rand").matches("[56]{4}"));
		assertEquals("ell a+b+c 5 10", value(r, "str"));
		assertEquals("42 " + Integer.MAX_VALUE, value(r, "parse"));
		long millis = Long.parseLong(value(r, "millis"));
		assertTrue(r.out, millis >= before && millis <= System.currentTimeMillis());
		assertTrue(r.out, value(r, "stamp").matches("\\d{1,2}/\\d{1,2}/" + now.get(Calendar.YEAR)));
		assertEquals("" + now.get(Calendar.YEAR), value(r, "year"));
		assertTrue(r.out, value(r, "time").contains("" + now.get(Calendar.YEAR)));
		int elapsed = Integer.parseInt(value(r, "elapsed"));
		assertTrue(r.out, elapsed >= 150 && elapsed < 10000);
	}

	@Test
	public void includeImportStaticFilesAndInstanceSections() throws Exception
	{
		ProgramRun r = new ProgramRun();
		// include is relative to the including file, import to the library folder; the _static
		// file runs once before the script, its own include taken from the library folder
		r.write("sub/main.h", "include(\"inc.h\")\n"
			+ "import(\"mylib.h\")\n"
			+ "println(\"main \" + fromInc(1) + \" \" + fromLib(2))\n"
			+ "println(\"static \" + dpdl_stack_var_glob_get(\"st\"))\n"
			+ "println(\"run time \" + include(\"sub/inc.h\") + include(\"sub/none.h\") + import(\"mylib.h\"))\n");
		r.write("sub/inc.h", "include(\"parts/outer.h\")\nfunc fromInc(int x) int\n  return edge(x) + 10\nend\n");
		// an include inside an included file resolves against that file's own folder
		r.write("sub/parts/outer.h", "include(\"edge.h\")\n");
		r.write("sub/parts/edge.h", "func edge(int x) int\n  return x * 100\nend\n");
		r.write("libs/mylib.h", "func fromLib(int x) int\n  return x + 20\nend\n");
		r.write("sub/main.h_static", "include(\"stlib.h\")\nprintln(\"static runs\")\ndpdl_stack_var_glob_put(\"st\", \"set\")\n");
		r.write("libs/stlib.h", "println(\"static lib\")\n");
		r.run(null, "sub/main.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.startsWith("static lib\nstatic runs\n"));
		assertEquals(r.out, 1, count(out, "static runs"));
		assertTrue(r.out, out.contains("main 110 22\nstatic set\n"));
		assertTrue(r.out, out.contains("run time 101\n"));

		r.write("inst.h", "println(\"common\")\n#one\nprintln(\"in one\")\n#@\n#two\nprintln(\"in two\")\n#@\nprintln(\"tail\")\n");
		r.run(null, "inst.h", "two");
		assertTrue(r.out, r.scriptOut().contains("in two\n"));
		assertFalse(r.out, r.scriptOut().contains("common"));
		assertFalse(r.out, r.scriptOut().contains("in one"));
		assertFalse(r.out, r.scriptOut().contains("tail"));
	}

	@Test
	public void execScriptAndExecCodeGiveTheirResults() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("other.h", "println(\"other runs\")\nreturn 5\n");
		r.write("t.h", "object s = DPDLAPI_execScript(\"other.h\")\n"
			+ "println(\"script result \" + s)\n"
			+ "object m = DPDLAPI_execScript(\"missing.h\")\n"
			+ "println(\"missing result \" + m)\n"
			+ "object c = DPDLAPI_execCode(\"return 3 * 4\")\n"
			+ "println(\"code result \" + c)\n"
			+ "DPDLAPI_execCode(\"println(\\\"code runs\\\")\")\n"
			+ "println(\"end\")\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("other runs\nscript result 5\n"));
		assertTrue(r.out, r.scriptOut().contains("missing result 0\ncode result 12\ncode runs\nend\n"));
	}

	@Test
	public void interpreterThreadsRunPollAndCall() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("worker.h", "func twice(int x) int\n  return x * 2\nend\nprintln(\"worker pass\")\n#@1\nprintln(\"section one\")\n");
		r.write("t.h", "int id = DPDLAPI_createThread(5, \"worker.h\", 50, 3)\n"
			+ "println(\"running \" + DPDLAPI_threadRunning(id) + DPDLAPI_threadRunning(7))\n"
			+ "while (DPDLAPI_threadRunning(id) == 1)\n"
			+ "  sleep(20)\n"
			+ "endwhile\n"
			+ "println(\"stopped \" + DPDLAPI_threadRunning(id))\n"
			+ "println(\"call \" + DPDLAPI_callThread(id, \"twice\", 21))\n"
			+ "int sec = DPDLAPI_createThread(5, \"worker.h\", 50, 1, 1)\n"
			+ "while (DPDLAPI_threadRunning(sec) == 1)\n"
			+ "  sleep(20)\n"
			+ "endwhile\n"
			+ "println(\"done\")\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("running 10\n"));
		assertTrue(r.out, out.contains("stopped 0\ncall 42\n"));
		assertEquals(r.out, 3, count(out, "worker pass"));
		// three whole passes, then one pass of the section "#@1" alone
		assertEquals(r.out, 4, count(out, "section one"));
		assertTrue(r.out, out.indexOf("done") > out.lastIndexOf("section one"));
	}

	@Test
	public void versionsScriptLinesAndApiList() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"version \" + DPDLAPI_getVersion() + \" \" + DPDLAPI_getEngineVersion())\n"
			+ "println(\"printed \" + DPDLAPI_printDpdlScript(\"println(1)\", 7, \"x.h\"))\n"
			+ "string a = getApi()\n"
			+ "println(\"api length \" + strlen(a))\n"
			+ "api()\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		// no packet is loaded, so the engine has no script version yet
		assertTrue(r.out, out.contains("version 1.0 null\n7: println(1)\nprinted 1\n"));
		assertEquals(ApiInfo.getApi().length(), Integer.parseInt(value(r, "api length")));
		assertTrue(r.out, out.contains(ApiInfo.getApi()));
		// known names, independent of ApiInfo's own list
		assertTrue(r.out, Integer.parseInt(value(r, "api length")) > 0);
		assertTrue(r.out, out.contains("\nDPDLAPI_getVersion\n"));
		assertTrue(r.out, out.contains("\nallocMemArray\n"));
	}

	@Test
	public void stackBuiltins() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "dpdl_stack_push(\"a\", 1)\n"
			+ "println(\"buf \" + dpdl_stack_buf_put(\"b\", \"bytes\") + dpdl_stack_buf_get(\"b\") + \" \" + dpdl_stack_buf_get(\"none\"))\n"
			+ "dpdl_stack_var_put(\"v\", \"val\")\n"
			+ "dpdl_stack_var_glob_put(\"g\", \"gval\")\n"
			+ "dpdl_stack_obj_put(\"o\", 42)\n"
			+ "object o = dpdl_stack_obj_get(\"o\")\n"
			+ "println(\"get \" + dpdl_stack_var_get(\"v\") + \" \" + dpdl_stack_var_get(\"none\") + \" \" + dpdl_stack_var_glob_get(\"g\") + \" \" + o)\n"
			+ "dpdl_stack_var_print()\n"
			+ "println(\"exit code \" + dpdl_exit_code())\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("buf 1bytes null\nget val null gval 42\n"
			+ "stack: [a, 1]\nvars: {v=val}\nglobal vars: {g=gval}\nbuffers: [b]\nobjects: {o=42}\nexit code 0\n"));
	}

	@Test
	public void systemExecRefusedInRestrictedModeThenGcAndExit() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"exec \" + systemExec(\"touch ran.txt\", 1, 1))\n"
			+ "println(\"gc \" + gc())\n"
			+ "exit(7)\n"
			+ "println(\"not reached\")\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains(new String(DpdlEngine.getUnlicensedNotice()) + "\nexec -1\ngc 1\n"));
		assertFalse(Files.exists(r.dir.resolve("ran.txt")));
		assertFalse(r.out, r.out.contains("not reached"));
		assertEquals(7, r.exit);
	}

	@Test
	public void exitRunsTheShutdownHookOverRunningThreads() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("loop.h", "println(\"loop pass\")\n");
		r.write("t.h", "func tick(int id) int\n  return 0\nend\n"
			+ "int t = Thread(\"tick\", 60000, -1)\n"
			+ "int id = DPDLAPI_createThread(5, \"loop.h\", 60000, -1)\n"
			+ "sleep(200)\n"
			+ "println(\"exiting\")\n"
			+ "exit(4)\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		int stop = out.indexOf("stopping DpdlEngine...");
		assertTrue(r.out, out.indexOf("exiting") >= 0 && stop > out.indexOf("exiting"));
		assertTrue(r.out, out.indexOf("DpdlEngine stopped") > stop);
		assertFalse(r.out, out.contains("did not shutdown correctly"));
		assertEquals(4, r.exit);
	}
}
