/*
 * Compresses a byte array in one call, and decompresses in a second phase that passes the output
 * in pieces to a DecompressionListener. compressData feeds the input through a DeflaterOutput in
 * slices of blockSize, a field inherited from BlockCodec. Decompression needs beginDecompression
 * first: it wraps the compressed bytes in an InflaterInput stream, which decompressData then
 * drains. The streams are held in fields between the two calls.
 */
package unnamed;

import dpdl.dpdlEncDec.BlockCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Compresses data and decompresses it in chunks that are passed to a listener.
 */
public final class DataCompressor extends BlockCodec {

	private byte[] buffer = null;

	private ByteArrayOutputStream baos_comp = null;
	private DeflaterOutput outstream_comp = null;
	private DataOutputStream dos_comp = null;

	private ByteArrayInputStream bais_decomp = null;
	private InflaterInput instream_decomp = null;
	private DataInputStream dis_decomp = null;

	private DecompressionListener listener = null;

	/**
	 * This is compared against a running count that grows by 517 per read, not by bytes read.
	 * Since 1551000 = 3000 × 517, a chunk goes to the listener every 3000 reads.
	 */
	private int chunkSize = 1551000;

	public DataCompressor() {

	}

	public DataCompressor(DecompressionListener listener) {

		this.listener = listener;
	}

	public final void beginDecompression(byte[] compressed_data) {

		bais_decomp = new ByteArrayInputStream(compressed_data);
		instream_decomp = new InflaterInput(bais_decomp);
		instream_decomp.setMode();
		dis_decomp = new DataInputStream(instream_decomp);
	}

	public final byte[] compressData(byte[] original_data) {
		int i = 0;
		int len = 0;

		int loops = original_data.length/blockSize;
		DpdlLogger.log("loops: " + loops);
		try {
			baos_comp = new ByteArrayOutputStream();
			outstream_comp = new DeflaterOutput(baos_comp);
			outstream_comp.setMode();
			dos_comp = new DataOutputStream(outstream_comp);
			// Whole blocks are copied first, then the remainder. For 10 bytes and a blockSize of
			// 4, loops is 2, so 4 and 4 bytes are written and then a rest of 2; an exact multiple
			// never reaches the else branch.
			while (len < original_data.length) {
				if (i < loops) {
					byte[] buffer = new byte[blockSize];
					System.arraycopy(original_data, len, buffer, 0, blockSize);
					dos_comp.write(buffer);
					len += blockSize;
					i++;
				} else {
					int rest_len = original_data.length - len;
					DpdlLogger.log("rest_len = " + rest_len);
					byte[] buffer = new byte[rest_len];
					System.arraycopy(original_data, len, buffer, 0, rest_len);
					dos_comp.write(buffer);
					break;
				}

			}
			// Closing finishes the compressed stream, so baos_comp holds all its bytes before
			// toByteArray. After an exception, whatever was collected is still returned.
			outstream_comp.close();
		} catch (Exception e) {
			DpdlLogger.log("I/O ERROR while Compressing data...");
		}
		DpdlLogger.log("data compressed");
		byte compressed_data[] = baos_comp.toByteArray();
		DpdlLogger.log("compressed data length: " + compressed_data.length);
		return compressed_data;
	}

	/**
	 * Returns false on any exception, including when beginDecompression was not called first and
	 * the streams are still null.
	 */
	public final boolean decompressData() {

		int total_size = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			bais_decomp.available();
			int i = 0;
			int j = 0;
			System.out.print("--decompressing");

			int numRead = 0;


			while (numRead != -1) {

				// Each read gets a new 517-byte buffer; only the bytes actually read are kept.
				byte[] buffer = new byte[517];

				numRead = dis_decomp.read(buffer, 0, buffer.length);
				if (numRead == 0)
					break;
				total_size += 517;
				if (numRead > 0)
					baos.write(buffer, 0, numRead);
				if ((i % 120) == 0)
					System.out.print(".");

				if ((total_size % chunkSize) == 0) {

					// j is the offset of this chunk within the decompressed stream, for example 0
					// and then 1551000 when every read was full.
					listener.dataDecompressed(1, baos.toByteArray(), j, baos.size());
					j = j + baos.size();
					baos.reset();
				}
				i++;

			}

			System.out.print("\n");
			// pass the last chunk of data:
			listener.dataDecompressed(1, baos.toByteArray(), j, baos.size());
			baos.reset();

			return true;

		} catch (Exception e) {

			DpdlLogger.log("I/O error while decompressing: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

}
