package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

	private static byte[] stream(byte[] in, boolean pack)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamCompressor c = new StreamCompressor();
		c.setStreams(new ByteArrayInputStream(in), out);
		if (pack)
			c.compress();
		else
			c.decompress();
		return out.toByteArray();
	}

	/** two stream codecs at work at once; a cut-off block is an error, not garbage */
	@Test
	public void streamCodecsWorkSideBySideAndRefuseACutBlock() throws Exception
	{
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<?>[] runs = new Future<?>[2];
		for (int t = 0; t < 2; t++) {
			byte[] data = new byte[40000];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte)(t == 0 ? i % 7 : "rows of text\n".charAt(i % 13));
			runs[t] = pool.submit((Callable<Void>) () -> {
				for (int k = 0; k < 30; k++)
					assertArrayEquals(data, stream(stream(data, true), false));
				return null;
			});
		}
		for (Future<?> f : runs)
			f.get();
		pool.shutdown();
		byte[] packed = stream("chunk rows;name city\n".repeat(100).getBytes(), true);
		try {
			stream(Arrays.copyOf(packed, packed.length / 2), false);
			fail("cut block decoded");
		}
		catch (RuntimeException expected) {
		}
	}
}
