package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

/**
 * XPath queries on XML files, from scripts run by the start: DPDLAPI_processXPath,
 * getXPathNrResults, getXPathResult and processXPathVar.
 */
public class XPathScriptTest
{
	static final String LIBRARY = "<?xml version=\"1.0\"?>\n<library>\n"
			+ "  <book id=\"1\" lang=\"en\"><title>Alpha</title><year>2001</year></book>\n"
			+ "  <book id=\"2\" lang=\"de\"><title>Beta</title><year>2002</year></book>\n"
			+ "  <shelf><book id=\"3\" lang=\"en\"><title>Gamma</title><year>2003</year></book></shelf>\n"
			+ "</library>\n";

	/** prints "path = joined count [result 0] [result 1] ..." for each query */
	static final String SHOW = "func show(string p)\n"
			+ "  string s = DPDLAPI_processXPath(\"lib.xml\", p)\n"
			+ "  int n = DPDLAPI_getXPathNrResults()\n"
			+ "  string line = p + \" = \" + s + \" \" + n\n"
			+ "  int i = 0\n"
			+ "  while (i < n)\n"
			+ "    line = line + \" [\" + DPDLAPI_getXPathResult(i) + \"]\"\n"
			+ "    i = i + 1\n"
			+ "  endwhile\n"
			+ "  println(line)\n"
			+ "end\n";

	private static ProgramRun run(String script) throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("lib.xml", LIBRARY);
		r.write("bad.xml", "<library><book></library>");
		r.write("t.h", script);
		r.run(null, "t.h");
		assertEquals(r.out, 0, r.exit);
		return r;
	}

	@Test
	public void childDescendantAttributePredicateAndTextPaths() throws Exception
	{
		ProgramRun r = run(SHOW
				+ "show(\"/library/book/title\")\n"
				+ "show(\"/library/descendant::title\")\n"
				+ "show(\"/library/book/@id\")\n"
				+ "show(\"/library/book[@lang=de]/year\")\n"
				+ "show(\"/library/book[1]/title\")\n"
				+ "show(\"/library/shelf/book/title/text()\")\n");
		assertTrue(r.out, r.scriptOut().contains(
				"/library/book/title = Alpha;Beta; 2 [Alpha] [Beta]\n"
				+ "/library/descendant::title = Alpha;Beta;Gamma; 3 [Alpha] [Beta] [Gamma]\n"
				+ "/library/book/@id = 1;2; 2 [1] [2]\n"
				+ "/library/book[@lang=de]/year = 2002; 1 [2002]\n"
				+ "/library/book[1]/title = Beta; 1 [Beta]\n"
				+ "/library/shelf/book/title/text() = Gamma; 1 [Gamma]\n"));
	}

	@Test
	public void processXPathVarTakesTheXmlOfTheVariableOrElseTheFile() throws Exception
	{
		ProgramRun r = run("string xml = \"<r><a>x</a><a>y</a></r>\"\n"
				+ "int n = DPDLAPI_processXPathVar(\"lib.xml\", \"/r/a\", xml, \"\")\n"
				+ "println(n + \" \" + DPDLAPI_getXPathResult(0) + \" \" + DPDLAPI_getXPathResult(1))\n"
				+ "n = DPDLAPI_processXPathVar(\"lib.xml\", \"/library/book/year\", \"null\", \"\")\n"
				+ "println(n + \" \" + DPDLAPI_getXPathResult(1))\n"
				+ "n = DPDLAPI_processXPathVar(\"lib.xml\", \"/r\", \"<r><a></r>\", \"\")\n"
				+ "println(n + \" \" + DPDLAPI_getXPathNrResults())\n");
		assertTrue(r.out, r.scriptOut().contains("2 x y\n2 2002\n"));
		assertTrue(r.out, r.scriptOut().contains("\n-1 0\n"));
	}

	@Test
	public void badFileMissingFileAndNoMatchGiveFailureAnswers() throws Exception
	{
		ProgramRun r = run("println(DPDLAPI_getXPathNrResults() + \" \" + DPDLAPI_getXPathResult(0))\n"
				+ "println(DPDLAPI_processXPath(\"bad.xml\", \"/library\") + \" \" + DPDLAPI_getXPathNrResults())\n"
				+ "println(DPDLAPI_processXPath(\"lib.xml\", \"/library/none\") + \"|\" + DPDLAPI_getXPathNrResults() + \" \" + DPDLAPI_getXPathResult(0))\n"
				+ "println(DPDLAPI_processXPath(\"missing.xml\", \"/library\"))\n"
				+ "println(DPDLAPI_processXPath(\"lib.xml\", \"/library/book[5]\"))\n"
				+ "println(\"after\")\n");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("0 null\n"));
		assertTrue(r.out, out.contains("\nError 0\n|0 null\n"));
		assertTrue(r.out, out.contains("\nnull\n"));
		assertTrue(r.out, out.contains("\nError\nafter\n"));
	}

	@Test
	public void oneCharacterAndEmptyPaths() throws Exception
	{
		ProgramRun r = run("int f = open(\"r.xml\", \"w\")\n"
				+ "write(f, \"<r>a</r>\")\n"
				+ "close(f)\n"
				+ "println(\"[\" + DPDLAPI_processXPath(\"r.xml\", \"/r\") + DPDLAPI_getXPathNrResults() + \"]\")\n"
				+ "println(\"[\" + DPDLAPI_processXPath(\"r.xml\", \"r\") + \"]\")\n"
				+ "println(\"[\" + DPDLAPI_processXPath(\"r.xml\", \"/\") + DPDLAPI_getXPathNrResults() + \"]\")\n"
				+ "println(\"[\" + DPDLAPI_processXPath(\"r.xml\", \"\") + \"]\")\n");
		assertTrue(r.out, r.scriptOut().contains("[a;1]\n[a;]\n[0]\n[]\n"));
	}
}
