package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The rules of the project's path code (LocationPath, Step, VectorFilter, AttributeValue) over the
 * XML classes, as XmlTextExtractor reports them: "joined|count".
 */
public class XmlTextExtractorTest
{
	private static String eval(String xml, String path)
	{
		XmlTextExtractor x = new XmlTextExtractor();
		String joined = x.evaluate(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())), path);
		return joined + "|" + x.getCount();
	}

	@Test
	public void predicatesCompareTexts()
	{
		String xml = "<l><b id='1' y='10'>A</b><b id='2' y='9'>B</b><b id='3' y='9'>C</b></l>";
		assertEquals("B;C;|2", eval(xml, "/l/b[@y=9]"));
		// texts compare as strings ("10" < "9"), and ">" keeps equal values
		assertEquals("B;C;|2", eval(xml, "/l/b[@y>9]"));
		assertEquals("A;B;C;|3", eval(xml, "/l/b[@y<9]"));
		assertEquals("|0", eval(xml, "/l/b[@id]"));
		assertEquals("10;9;9;|3", eval(xml, "//l/b/@y"));
	}

	@Test
	public void aPrefixedStepNamesTheNamespaceUri()
	{
		String xml = "<r xmlns:p='books' xmlns='dflt'><p:t>one</p:t><t>two</t></r>";
		assertEquals("one;two;|2", eval(xml, "/r/t"));
		assertEquals("one;|1", eval(xml, "/r/books:t"));
		assertEquals("|0", eval(xml, "/r/p:t"));
		assertEquals("two;|1", eval(xml, "/r/dflt:t"));
	}

	@Test
	public void commentsAndInstructionsAreSkippedAndNoDtdIsFetched() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// the DTD's address has nothing listening: fetching it would fail the parse
		String xml = "<?xml version='1.0'?><!DOCTYPE r SYSTEM 'http://127.0.0.1:" + port + "/r.dtd'>"
				+ "<r><!-- c --><?pi x?><a>x<![CDATA[<y>]]>z</a>\n  <a>w<b>v</b>u</a></r>";
		// whitespace between elements adds a newline to the joined text only
		assertEquals("x<y>z;\nw;v;u;|4", eval(xml, "/r"));
		assertEquals("x<y>z;wvu;|2", eval(xml, "/r/text()"));
		assertEquals("x<y>z;w;v;u;v;|5", eval(xml, "/r/descendant::*"));
	}
}
