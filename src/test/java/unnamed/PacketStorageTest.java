package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlEncDec.DpdlCodec;
import dpdl.dpdlEncDec.EncDecBase;

/** The parts under packet install and keyed chunks: script files and the B-tree image of a chunk. */
public class PacketStorageTest
{
	private static BTreeStore fill(BTreeStore tree)
	{
		for (int i = 0; i < 120; i++)
			tree.put(String.format("k%03d", i), String.format("v%03d", i).getBytes());
		return tree;
	}

	/** a B-tree image that uses every node slot, unpacked into the chunk's cache store and looked up by key */
	@Test
	public void bTreeImageIsLookedUpByKey() throws Exception
	{
		String path = DpdlSettings.DPDL_STORAGE_PATH;
		int nodes = DpdlSettings.MAX_NODES, max = DpdlSettings.MAX_CACHE;
		boolean pager = DpdlSettings.IS_PAGER_CACHE_ACTIVE;
		DpdlSettings.DPDL_STORAGE_PATH = Files.createTempDirectory("btree") + "/";
		try {
			DpdlSettings.MAX_NODES = fill(new BTreeStore()).storage.nodeCount;
			byte[] image = fill(new BTreeStore()).storage.buildImage();
			String store = EncDecBase.storeNamePrefix + "people".hashCode();
			RecordStore rs = new RecordStore().open(store, true);
			rs.addRecord(new byte[0], 0);
			DataCompressor unpack = new DataCompressor(rs);
			unpack.beginDecompression(image);
			assertTrue(unpack.decompressData());

			DpdlSettings.IS_PAGER_CACHE_ACTIVE = false;
			DpdlSettings.MAX_CACHE = 3;
			DataChunk chunk = new DataChunk("people", "people");
			chunk.dataSize = 4;
			BTreeCache tree = new BTreeCache("people");
			tree.setChunk(chunk);
			tree.open(0);
			for (int i = 0; i < 120; i++)
				assertEquals(String.format("v%03d", i), new String(tree.lookup(String.format("k%03d", i))));
			assertNull(tree.lookup("k999"));
			assertTrue("cached nodes " + tree.nodeCache.entries.size(), tree.nodeCache.entries.size() <= 4);

			DpdlSettings.MAX_CACHE = max;
			tree.open(0);
			tree.lookup("k005");
			RecordStore.delete(store);
			for (String key : new String[] { "k005", "k014" })
				try {
					tree.lookup(key);
					fail("read " + key + " from a deleted store");
				}
				catch (RuntimeException expected) {
				}
			try {
				tree.open(0);
				fail("opened a deleted store");
			}
			catch (RuntimeException expected) {
			}
		}
		finally {
			DpdlSettings.DPDL_STORAGE_PATH = path;
			DpdlSettings.MAX_NODES = nodes;
			DpdlSettings.MAX_CACHE = max;
			DpdlSettings.IS_PAGER_CACHE_ACTIVE = pager;
		}
	}

	/** a script file reads back whole, a shorter one after a longer gives only its own bytes, a missing one is not readable */
	@Test
	public void scriptFileReadsItsOwnBytes() throws Exception
	{
		Path dir = Files.createTempDirectory("script");
		Path longer = Files.write(dir.resolve("a.h"), "println(\"a longer script\")\n".getBytes());
		Path shorter = Files.write(dir.resolve("b.h"), "exit(1)\n".getBytes());
		byte[] script = new ScriptFile(longer.toString()).getScript();
		assertEquals("println(\"a longer script\")\n", new String(script, 0, (int) Files.size(longer)));
		new ScriptFile(longer.toString()).readBytes();
		assertArrayEquals("exit(1)\n".getBytes(), new ScriptFile(shorter.toString()).readBytes());
		assertTrue(ScriptFile.isReadable(shorter.toString()));
		assertFalse(ScriptFile.isReadable(dir.resolve("none.h").toString()));
	}

	/** installing a packet stores the data behind its header, and the last fragment ends where that data ends */
	@Test
	public void installStoresTheDataBehindTheHeader() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.copy("examples/packet/phonebook.script");
		r.copy("examples/packet/phonebook.csv");
		r.run(null, "-packet", "examples/packet/phonebook.script", "phonebook");
		r.write("t.h", "println(\"installed \" + DPDLAPI_mallocDpdlService(\"phonebook\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("installed 1\n"));
		byte[] packet = Files.readAllBytes(r.dir.resolve("phonebook.dpdl"));
		String path = DpdlSettings.DPDL_STORAGE_PATH;
		DpdlSettings.DPDL_STORAGE_PATH = r.dir + "/";
		try {
			RecordStore fragments = new RecordStore().open(DpdlCodec.fragmentStorePrefix + "phonebook".hashCode(), false);
			int[] ids = fragments.getRecordIds();
			// the data starts behind the length, the header and 20 more bytes (see PacketTest)
			assertEquals(packet.length - 4 - ByteBuffer.wrap(packet).getInt() - 20, ByteBuffer.wrap(fragments.getRecord(ids[ids.length - 1])).getInt());
		}
		finally {
			DpdlSettings.DPDL_STORAGE_PATH = path;
		}
	}
}
