package dpdl.dpdlDpdlEngine.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import dpdl.ProgramRun;

/** The jobs of the script language, each through a script run by the start (DpdlEngine). */
public class ScriptLanguageTest
{
	/** Runs the script text as t.h and gives what it printed after the restricted-mode notice line. */
	private static String run(ProgramRun r, String script) throws Exception
	{
		r.write("t.h", script);
		r.run(null, "t.h");
		String out = r.scriptOut();
		return out.substring(out.indexOf('\n') + 1);
	}

	private static String run(String script) throws Exception
	{
		return run(new ProgramRun(), script);
	}

	/** The object builtins' names, from ScriptInvoker's byte fields: %name% in the script is replaced. */
	private static String builtins(String script) throws Exception
	{
		ScriptInvoker inv = new ScriptInvoker(null);
		for (String n : new String[] { "newInstanceCommand", "classCommand", "createObjectCommand" }) {
			Field f = ScriptInvoker.class.getDeclaredField(n + "Bytes");
			f.setAccessible(true);
			script = script.replace("%" + n + "%", new String((byte[]) f.get(inv)));
		}
		return script;
	}

	@Test
	public void typedVariablesAndExpressions() throws Exception
	{
		String out = run("int a = 2 + 3 * 4\nstring s = \"ab\"\nchar c = 'x'\ndouble d = 2.5d\nfloat f = 1.5\n"
				+ "long l = 7L\nbool b = true\nbyte h = 0x7F\nobject o\nvar v = 3\nint p, q = 3\n"
				+ "println(a)\nprintln((2 + 3) * 4)\nprintln(10 - 4 - 3)\nprintln(10 - 6 / 2 % 2)\n"
				+ "println(7 - 2 * 3 + 2)\nprintln(10 + 2 * 3 == 16)\n"
				+ "println(s + \"cd\" + a)\nprintln(c)\nprintln(d * 2.0d)\nprintln(f + 1.0)\nprintln(l * 2L)\n"
				+ "println(b && true)\nprintln(h)\nprintln(v + q)\nprintln(1 + 2 == 3)\n"
				+ "println(\"a=${a} end\")\nprintln(\"n=${a + 1}!\")\n"
				+ "int e = \"x\"\nprintln(\"not reached\")\n");
		assertTrue(out, out.startsWith("14\n20\n3\n9\n3\n1\nabcd14\nx\n5.0\n2.5\n14\ntrue\n127\n6\n1\na=14 end\nn=15!\n"));
		assertTrue(out, out.contains("Type Error"));
		assertFalse(out, out.contains("not reached"));
	}

	@Test
	public void ifElseifElseLoopsAndEnd() throws Exception
	{
		String out = run("int x = 5\nif (x > 10)\n  println(\"big\")\nelseif (x > 3)\n  println(\"mid\")\nelse\n  println(\"small\")\nfi\n"
				+ "if (x == 1)\n  while (x < 9)\n    x = x + 1\n  endwhile\n  println(\"skipped\")\nelsif (x == 0)\n  println(\"zero\")\nelse\n  println(\"else\")\nfi\n"
				+ "if (x == 5) then println(\"five\")\nif (x == 6) then println(\"six\")\n"
				+ "int j = 0\nfor (j < 3)\n  int k = 0\n  while (k < 2)\n    print(j)\n    print(k)\n    k = k + 1\n  endwhile\n  j = j + 1\nendfor\n"
				+ "println(\"\")\nend\nprintln(\"after end\")\n");
		assertTrue(out, out.startsWith("mid\nelse\nfive\n000110112021\n"));
		assertFalse(out, out.contains("after end"));
	}

	@Test
	public void functionsRecurseAndCheckTheirReturnType() throws Exception
	{
		String out = run("func fact(int n) int\n  if (n <= 1)\n    return 1\n  fi\n  return n * fact(n - 1)\nend\n"
				+ "func greet(string who, int times) string\n  return who + times\nend\n"
				+ "func bad(int n) int\n  return \"oops\"\nend\n"
				+ "println(fact(5))\nprintln(greet(\"hi\", 3))\nint r = bad(1)\nprintln(\"not reached\")\n");
		assertTrue(out, out.startsWith("120\nhi3\n"));
		assertTrue(out, out.contains("Function has a different return type than expected"));
		assertFalse(out, out.contains("not reached"));
	}

	@Test
	public void structFieldsAndMethodsPerInstance() throws Exception
	{
		String out = run("struct Point {\n  int x = 1\n  int y = 2\n  func sum() int\n    return x + y\n  end\n"
				+ "  func move(int d)\n    x = x + d\n  end\n}\n"
				+ "struct Point p\nstruct Point q\np.x = 10\nprintln(p.x + p.y)\nprintln(p.sum())\np.move(5)\n"
				+ "println(p.x)\nprintln(q.sum())\n");
		assertTrue(out, out.startsWith("12\n12\n15\n3\n"));
	}

	/** Constants read through the variable; assigning a constant to the variable (it used to throw). */
	@Test
	public void enumsReadByConstantAndAssigned() throws Exception
	{
		String out = run("enum Color {\n  RED, GREEN=5, BLUE\n}\nenum Color c\n"
				+ "println(c.RED)\nprintln(c.GREEN)\nprintln(c.BLUE)\nc = BLUE\nprintln(c)\nprintln(c.GREEN)\n");
		assertTrue(out, out.startsWith("0\n5\n2\n2\n5\n"));
	}

	/** A declared pointer is found by its star name; a pointer parameter points at the passed reference. */
	@Test
	public void pointersReadAndWriteThrough() throws Exception
	{
		String out = run("int v = 3\nint *p\nprintln(*p)\n*p = &v\nprintln(*p)\n*p = 7\nprintln(v)\nv = 9\nprintln(*p)\n"
				+ "func setTo(int *q, int n)\n  *q = n\n  println(*q)\nend\nint w = 1\nsetTo(&w, 5)\nprintln(w)\n");
		assertTrue(out, out.startsWith("null\n3\n7\n9\n5\n5\n"));
	}

	/** Undeclared names hold arrays split on ';', ',' or ' '; list brackets are dropped before the split. */
	@Test
	public void dynamicArraysIndexAndSize() throws Exception
	{
		String out = run("a = \"1,2,3\"\nprintln(a[0] + a[2])\na[1] = 9\nprintln(a[1])\nprintln(a.size())\n"
				+ "b = [4, 5, 6, 7]\nprintln(b.size())\ns = \"x;y z\"\nprintln(s[1])\n"
				+ "c = \"[1, 2, 3]\"\nprintln(c[0] + 1)\nprintln(c[2] + 1)\n");
		assertTrue(out, out.startsWith("4\n9\n3\n4\ny z\n2\n4\n"));
	}

	/**
	 * Objects by each of the three object builtins (short names from libs/dpdl_class_ref.txt), a
	 * method call on each, a public field read and write and a getter read on a returned object, a
	 * static call through a Class, and a raw class name refused (one notice) in the restricted mode.
	 */
	@Test
	public void javaObjectsByReflection() throws Exception
	{
		String out = run(builtins("object j = %newInstanceCommand%(\"Json\")\nobject s = j.parse(\"\\\"abc\\\"\", 0)\n"
				+ "println(s.value)\nprintln(s.Kind)\ns.value = \"xyz\"\nprintln(s.value)\nprintln(j.encode(\"q\"))\n"
				+ "object k = %createObjectCommand%(\"Json\")\nobject t = k.parse(\"\\\"def\\\"\", 0)\nprintln(t.value)\n"
				+ "object io = %classCommand%(\"DpdlIO\")\nprintln(io.writeStr(\"o.txt\", \"data\"))\nprintln(io.readStr(\"o.txt\"))\n"
				+ "object raw = %classCommand%(\"java.util.ArrayList\")\nprintln(\"raw \" + raw)\n"));
		Field f = ScriptInvoker.class.getDeclaredField("noticeBytes");
		f.setAccessible(true);
		String notice = new String((byte[]) f.get(new ScriptInvoker(null)));
		assertTrue(out, out.startsWith("abc\n2\nxyz\n\"q\"\ndef\ntrue\ndata\n" + notice + "\nraw null\n"));
	}

	/** Blank and one-column lines in the class-ref file are skipped; the lines after them still count. */
	@Test
	public void classRefFileSkipsShortLines() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("libs/dpdl_class_ref.txt", "\nDpdlIO\ndpdl.dpdlLibs.json.Json Json\n");
		String out = run(r, builtins("object j = %newInstanceCommand%(\"Json\")\nprintln(j.encode(\"q\"))\n"));
		assertTrue(out, out.startsWith("\"q\"\n"));
	}

	/** A code object from another file; struct methods of the running script still work after loading it. */
	@Test
	public void codeObjectOfAnotherScript() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("lib/foo.h", "int counter = 41\nfunc add(int a, int b) int\n  return a + b + counter\nend\nend\n");
		String out = run(r, "struct P {\n  int v = 3\n  func get() int\n    return v\n  end\n}\nstruct P p\n"
				+ "object o = loadCode(\"lib/foo.h\")\nprintln(o.counter)\nprintln(o.add(\"foo\", 1, 2))\nprintln(p.get())\n");
		// the loaded script prints the engine's notice line too
		assertTrue(out, out.contains("\n41\n44\n3\n"));
	}

	@Test
	public void scriptThreadCallsTheFunctionAndFinalizes() throws Exception
	{
		String out = run("func tick(int id, string msg)\n  println(\"tick \" + msg)\nend\n"
				+ "func dpdl_thread_finalize(int id)\n  println(\"finalized\")\nend\n"
				// the script ends after starting the thread: a pass landing between two statements of a
				// running main script shares its line cursor
				+ "int t = Thread(\"tick\", 50, 3, \"hi\")\n");
		assertEquals(out, 3, out.split("tick hi\n", -1).length - 1);
		assertTrue(out, out.indexOf("finalized\n") > out.lastIndexOf("tick hi"));
	}

	/** The failing line through getErrors, the exception table, and raise passing and failing. */
	@Test
	public void errorsLineExceptionTableAndRaise() throws Exception
	{
		String out = run(builtins("object j = %newInstanceCommand%(\"Json\")\nj.noSuchMethod(1)\nobject n\nj.encode(n)\n"
				+ "dpdl_print_exception_table()\nprintln(raise(1, \"fine\"))\nraise(-1, \"custom failure\")\nprintln(\"not reached\")\n"));
		assertTrue(out, out.contains("call->noSuchMethod -> "));
		// a Java method that throws is reported and logged, not answered with null
		assertTrue(out, out.contains("$encode -> java.lang.RuntimeException: error: object is null"));
		assertTrue(out, out.contains("\n1\nException -> custom failure\n"));
		assertTrue(out, out.contains("code: raise(-1, \"custom failure\")"));
		assertFalse(out, out.contains("not reached"));
		out = run("println(\"a${1 +}b\")\nint a = 1\nint b = a + \"x\" * 2\nprintln(\"not reached\")\n");
		// a failed interpolation is reported and reads null
		assertTrue(out, out.contains("Not valid expression") && out.contains("\nanullb\n"));
		// the engine's leading notice line is line 1 of the run, so the script's line 3 is line 4
		assertTrue(out, out.contains("Type error for operator *\nat line: 4\ncode: int b = a + \"x\" * 2\n"));
		assertFalse(out, out.contains("not reached"));
	}

	/** An error in a function body is reported by its message (there is no top-level error info). */
	@Test
	public void errorInFunctionBodyIsReported() throws Exception
	{
		String out = run("func f(int a) int\n  int b = a * \"x\"\n  return b\nend\nprintln(\"start\")\nint c = f(2)\nprintln(\"not reached\")\n");
		assertTrue(out, out.startsWith("start\n"));
		assertTrue(out, out.contains("Type error for operator *"));
		assertFalse(out, out.contains("not reached"));
	}

	/** Equal wrappers are one key in a hash set. */
	@Test
	public void equalWrappersHashAlike()
	{
		assertEquals(1, new HashSet<>(Arrays.asList(new DpdlObject("a"), new DpdlObject("a"))).size());
	}

	/** An unbalanced line is reported alone; the lines after it are not glued to it. */
	@Test
	public void unbalancedLineIsReportedAlone() throws Exception
	{
		String out = run("println(\"first\")\nint a = abs(1\nint b = 2\nprintln(b)\n");
		assertTrue(out, out.contains("int a = abs(1\n"));
		assertFalse(out, out.contains("int b = 2"));
	}

	/** Unary minus and ! apply to their own operand only; a char literal mid-line; != on booleans; float and long power. */
	@Test
	public void operatorSlips() throws Exception
	{
		String out = run("println(-5 + 1)\nint x = 4\nprintln(-x * 2 + 10)\nprintln(-(2 + 1) + 10)\nprintln(!0 + 1)\n"
				+ "println('a', 1)\nbool t = true\nbool u = false\nprintln(t != true)\nprintln(t != u)\n"
				+ "float f = 2.5\nfloat g = 2.0\nprintln(f ^ g)\nlong l = 2L\nlong m = 40L\nprintln(l ^ m)\n");
		assertTrue(out, out.startsWith("-4\n2\n7\n2\na1\n0\n1\n6.25\n1099511627776\n"));
	}
}
