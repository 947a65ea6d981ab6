package dpdl.dpdlJSON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlLibs.Builtins;

/** The light parser DpdlJson and the typed getters of its JsonObject and JsonArray. */
public class DpdlJsonScriptTest
{
	@Test
	public void scriptReadsValuesWithTypedGetters() throws Exception
	{
		ProgramRun r = new ProgramRun();
		// ' stands for an escaped quote inside the script's string literals
		r.write("t.h", ("object g = " + Builtins.name("classCommand") + "(\"DpdlJson\")\n"
				+ "object o = g.parseObj(\"{'n': -5, 'big': 12345678901, 's': 'hi', 'arr': [1, 2.5, 'z', [], null], 'in': {'b': true}, 'nil': null}\")\n"
				+ "object arr = o.getArr(\"arr\")\n"
				+ "object in = o.getObj(\"in\")\n"
				+ "object empty = arr.getArr(3)\n"
				+ "object nil = o.get(\"nil\")\n"
				+ "println(\"light \" + o.size() + \" \" + o.getInt(\"n\") + \" \" + o.getNum(\"big\") + \" \" + o.getString(\"s\"))\n"
				+ "println(nil)\n"
				+ "println(\"arr \" + arr.size() + \" \" + arr.getInt(0) + \" \" + arr.getNum(1) + \" \" + arr.getString(2) + \" \" + empty.size())\n"
				+ "println(arr)\n"
				+ "println(\"in \" + in.getBool(\"b\") + \" \" + in)\n").replace("'", "\\\""));
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\nlight 6 -5 12345678901 hi\nnull\n"));
		assertTrue(r.out, out.contains("\narr 5 1 2.5 z 0\n[1, 2.5, \"z\", [], null]\n"));
		assertTrue(r.out, out.contains("\nin true {\"b\":true}\n"));
	}

	@Test
	public void textEndingEarlyIsRefused()
	{
		try {
			DpdlJson.parse("{\"a\": [1, 2");
			fail("parsed");
		} catch (IllegalArgumentException e) {
			assertEquals("Wrong JSON at : 11", e.getMessage());
		}
	}
}
