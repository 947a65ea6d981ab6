package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest
{
	/** embedded code blocks are stored LZW-packed when DPDL_OPTIMIZE_CODE_SIZE is on */
	@Test
	public void lzwRoundTripsCode()
	{
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 200; i++)
			code.append("printf(\\\"line " + i + " \u00e9\u4e2d\\\");\n");
		for (String s : new String[] { code.toString(), "x", "" })
			assertEquals(s, CodeCompressor.decodeLzw(CodeCompressor.encodeLzw(s)));
	}
}
