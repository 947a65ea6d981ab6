package dpdl.dpdlEncDec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import unnamed.RecordStore;

public class CodecTest
{
	/** text, long runs and random bytes, over several 16 KB blocks of the stream codec */
	private static byte[] sample(int n)
	{
		byte[] b = new byte[n];
		Random r = new Random(n);
		for (int i = 0; i < n; i++)
			b[i] = (byte)((i / 5000) % 3 == 0 ? "chunk rows;name city\n".charAt(i % 21) : (i / 5000) % 3 == 1 ? 'x' : r.nextInt(256));
		return b;
	}

	@Test
	public void streamCodecRoundTrips()
	{
		for (int n : new int[] { 0, 17, 70000 }) {
			byte[] data = sample(n);
			assertArrayEquals("size " + n, data, DpdlEngineBase.decompileMSLSFormat(DpdlEngineBase.compileMSLSFormat(data)));
		}
	}

	/** zlib through DataCompressor into record 1 of a record store, past the decoder's 3000-read hand-over */
	@Test
	public void zlibRoundTripsIntoARecordStore() throws Exception
	{
		String path = DpdlSettings.DPDL_STORAGE_PATH;
		DpdlSettings.DPDL_STORAGE_PATH = Files.createTempDirectory("codec") + "/";
		try {
			RecordStore rs = new RecordStore().open("cache", true);
			rs.addRecord(new byte[0], 0);
			for (int n : new int[] { 300000, 2000000 }) {
				byte[] data = sample(n), packed = DpdlEngineBase.compileDpdlFormat(data);
				new DpdlCodec().allocateFrameDecoder(rs); // compiling replaced the decoder
				assertTrue(DpdlEngineBase.decompileDpdlFormat(packed));
				assertArrayEquals("size " + n, data, rs.getRecord(1));
			}
		}
		finally {
			DpdlSettings.DPDL_STORAGE_PATH = path;
		}
	}
}
