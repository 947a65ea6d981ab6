package dpdl.dpdlEncDec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.BeforeClass;
import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlVisualizer.mslsVisualizer;

/** Packets through the start: compiled with -packet, then opened, swapped and read by scripts. */
public class PacketTest
{
	private static ProgramRun compiled;
	private static List<String> rows;

	@BeforeClass
	public static void compileExample() throws Exception
	{
		compiled = new ProgramRun();
		compiled.copy("examples/packet/phonebook.script");
		compiled.copy("examples/packet/phonebook.csv");
		compiled.run(null, "-packet", "examples/packet/phonebook.script", "phonebook");
		rows = Files.readAllLines(Paths.get("examples/packet/phonebook.csv"));
	}

	/** a working folder holding the compiled example packet */
	private static ProgramRun withPacket() throws Exception
	{
		ProgramRun r = new ProgramRun();
		Files.copy(compiled.dir.resolve("phonebook.dpdl"), r.dir.resolve("phonebook.dpdl"));
		return r;
	}

	/** the result-set text of the given data-file lines */
	private static String records(List<String> lines)
	{
		StringBuilder b = new StringBuilder();
		for (String line : lines) {
			String[] f = line.split(";");
			b.append("name=" + f[0] + ",city=" + f[1] + ",phone=" + f[2] + ";");
		}
		return b.toString();
	}

	@Test
	public void compileWritesTheHeaderAndZlibChunks() throws Exception
	{
		assertEquals(compiled.out, 0, compiled.exit);
		byte[] packet = Files.readAllBytes(compiled.dir.resolve("phonebook.dpdl"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		int headerLen = in.readInt();
		in.readUTF(); in.readUTF(); in.readUTF();
		assertEquals("phonebook", in.readUTF());
		in.skipBytes(in.readInt());
		assertEquals(2, in.readInt());
		int plainLen = in.readInt(), plainPacked = in.readInt();
		in.readInt();
		assertEquals(packet.length, 4 + headerLen + 20 + plainPacked + in.readInt());

		// chunk 0 inflates to the data file's rows, 45 bytes each (fields of 16, 12, 14 bytes plus a spare byte)
		Inflater z = new Inflater();
		z.setInput(packet, 4 + headerLen + 20, plainPacked);
		byte[] raw = new byte[plainLen];
		assertEquals(plainLen, z.inflate(raw));
		for (int i = 0; i < rows.size(); i++)
			assertEquals(rows.get(i), String.join(";", new String(raw, i * 45, 45).split("\0+")));
	}

	@Test
	public void mallocInstallsAndSelectUninstalls() throws Exception
	{
		ProgramRun r = withPacket();
		r.write("t.h", "int h = DPDLAPI_mallocDpdlService(\"phonebook\")\n"
				+ "int u = DPDLAPI_selectDpdlService(\"phonebook\", \"uninstall\", \"phonebook\")\n"
				+ "int again = DPDLAPI_selectDpdlService(\"phonebook\", \"uninstall\", \"phonebook\")\n"
				+ "int h2 = DPDLAPI_mallocDpdlService(\"phonebook\")\n"
				+ "int s = DPDLAPI_swapDpdlChunk(\"phonebook\", \"people:Bob\")\n"
				+ "string rs = DPDLAPI_getResultSet(h2, \"people\")\n"
				+ "println(\"got \" + h + \" \" + u + \" \" + again + \" \" + h2 + \" \" + DPDLAPI_mallocDpdlService(\"none\") + \" \" + rs)\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("got 1 1 0 2 0 " + records(rows.subList(1, 2)) + "\n"));
	}

	@Test
	public void swapReadsAPlainChunkAndAKeyedRow() throws Exception
	{
		ProgramRun r = withPacket();
		r.write("t.h", "int h = DPDLAPI_mallocDpdlService(\"phonebook\")\n"
				+ "int s = DPDLAPI_swapDpdlChunk(\"phonebook\", \"people\")\n"
				+ "println(DPDLAPI_getResultSet(h, \"people\"))\n"
				+ "println(DPDLAPI_getNrResults())\n"
				+ "s = DPDLAPI_swapDpdlChunk(\"phonebook\", \"lookup:Carol\")\n"
				+ "println(DPDLAPI_getResultSet(h, \"lookup\"))\n"
				+ "println(DPDLAPI_getNrResults())\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\n" + records(rows) + "\n5\n"));
		assertTrue(r.out, r.scriptOut().contains("\n" + records(rows.subList(2, 3)) + "\n1\n"));
	}

	@Test
	public void clearCacheDeletesTheChunkCache() throws Exception
	{
		ProgramRun r = withPacket();
		r.write("t.h", "int h = DPDLAPI_mallocDpdlService(\"phonebook\")\n"
				+ "int s = DPDLAPI_swapDpdlChunk(\"phonebook\", \"people\")\n"
				+ "int c1 = DPDLAPI_clearCache(\"people\")\n"
				+ "int c2 = DPDLAPI_clearCache(\"people\")\n"
				+ "s = DPDLAPI_swapDpdlChunk(\"phonebook\", \"people:Eve\")\n"
				+ "println(\"got \" + c1 + \" \" + c2 + \" \" + DPDLAPI_getResultSet(h, \"people\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("got 1 0 " + records(rows.subList(4, 5)) + "\n"));
	}

	/** values longer than their column are cut to it; a key must equal the whole first field */
	@Test
	public void longValuesAreCutAndKeysMatchWholeFields() throws Exception
	{
		ProgramRun r = withPacket();
		r.write("long.csv", "Maximilian Mustermann-Ost;Bern;031 123 45 67 89\nAl;Ulm;1\n");
		r.write("long.script", new String(Files.readAllBytes(Paths.get("examples/packet/phonebook.script")))
				.replace("module phonebook", "module long").replace("examples/packet/phonebook.csv", "long.csv"));
		r.run(null, "-packet", "long.script", "long");
		assertEquals(r.out, 0, r.exit);
		r.write("t.h", "int h = DPDLAPI_mallocDpdlService(\"long\")\n"
				+ "int s = DPDLAPI_swapDpdlChunk(\"long\", \"people\")\n"
				+ "println(\"all \" + DPDLAPI_getResultSet(h, \"people\"))\n"
				+ "s = DPDLAPI_swapDpdlChunk(\"long\", \"people:Max\")\n"
				+ "println(\"key \" + DPDLAPI_getResultSet(h, \"people\") + DPDLAPI_getNrResults())\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nall " + records(List.of("Maximilian Muste;Bern;031 123 45 67", "Al;Ulm;1")) + "\n"));
		assertTrue(r.out, r.scriptOut().contains("\nkey 0\n"));
	}

	/** a plain chunk of more than 500 rows, after a smaller one, is read whole, page after page */
	@Test
	public void chunkAfterASmallerOneReadsEveryPage() throws Exception
	{
		ProgramRun r = withPacket();
		r.write("dpdl.properties", new String(Files.readAllBytes(Paths.get("dpdl.properties"))) + "\nMAX_RESULT_SET=300\n");
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < 600; i++)
			csv.append("N" + i + ";C" + i + ";" + i + "\n");
		r.write("many.csv", csv.toString());
		r.write("three.csv", "A;B;C\nD;E;F\nG;H;I\n");
		r.write("many.script", new String(Files.readAllBytes(Paths.get("examples/packet/phonebook.script")))
				.replace("module phonebook", "module many").replaceFirst("examples/packet/phonebook.csv", "three.csv")
				.replace("examples/packet/phonebook.csv", "many.csv").replace("list (20)", "list (3)")
				.replace("(20); option optimize btree default none", "(600);"));
		r.run(null, "-packet", "many.script", "many");
		assertEquals(r.out, 0, r.exit);
		r.write("t.h", "int h = DPDLAPI_mallocDpdlService(\"many\")\n"
				+ "int s = DPDLAPI_swapDpdlChunk(\"many\", \"people\")\n"
				+ "s = DPDLAPI_swapDpdlChunk(\"many\", \"lookup\")\n"
				+ "println(\"all \" + DPDLAPI_getResultSet(h, \"lookup\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nall " + records(List.of(csv.toString().split("\n"))) + "\n"));
	}

	/** the result formatting of the visualizer: past 70 tokens or lines, and a last line without "nl" */
	@Test
	public void visualizerFormatsLongTextsAndTheLastLine()
	{
		mslsVisualizer v = new mslsVisualizer();
		assertEquals("t", v.formatString("t ".repeat(80))[79]);
		assertEquals("x ", v.formatSentenceString("x nl ".repeat(71))[70]);
		String[] lines = v.formatSentenceString("a b nl c");
		assertEquals("a b |c |2", lines[0] + "|" + lines[1] + "|" + v.getStrNr());
	}

	/**
	 * A packet over several 512-byte fragments (its second chunk starts inside one), every key and
	 * missing keys through the B-tree, and a second packet swapped after it: with a select before
	 * the first malloc.
	 */
	@Test
	public void fragmentsKeysAndTwoPackets() throws Exception
	{
		ProgramRun r = withPacket();
		String props = new String(Files.readAllBytes(Paths.get("dpdl.properties")));
		String small = props.replace("RS_BLOCK_SIZE=1024", "RS_BLOCK_SIZE=512");
		assertNotEquals(props, small);
		r.write("dpdl.properties", small);
		StringBuilder csv = new StringBuilder(), script = new StringBuilder(), expected = new StringBuilder();
		Random rnd = new Random(7);
		for (int i = 0; i < 40; i++)
			csv.append(String.format("K%05d%02d;C%08d;%d %d\n", rnd.nextInt(100000), i, rnd.nextInt(100000000), rnd.nextInt(1000000), rnd.nextInt(1000000)));
		List<String> big = List.of(csv.toString().split("\n"));
		r.write("big.csv", csv.toString());
		r.write("big.script", new String(Files.readAllBytes(Paths.get("examples/packet/phonebook.script")))
				.replace("module phonebook", "module big").replace("examples/packet/phonebook.csv", "big.csv")
				.replace("(20)", "(40)").replace("people", "all").replace("lookup", "keyed"));
		r.run(null, "-packet", "big.script", "big");
		assertEquals(r.out, 0, r.exit);

		script.append("int s = DPDLAPI_selectDpdlService(\"x\", \"phonebook\", \"1\")\n"
				+ "int p = DPDLAPI_mallocDpdlService(\"phonebook\")\n"
				+ "int h = DPDLAPI_mallocDpdlService(\"big\")\n"
				+ "s = DPDLAPI_swapDpdlChunk(\"big\", \"all\")\n"
				+ "println(\"all \" + DPDLAPI_getResultSet(h, \"all\"))\n");
		for (String key : new String[] { big.get(0).split(";")[0], "A", "K", big.get(39).split(";")[0] + "0", "Z" })
			script.append("s = DPDLAPI_swapDpdlChunk(\"big\", \"keyed:" + key + "\")\n"
					+ "println(\"key " + key + "=\" + DPDLAPI_getResultSet(h, \"keyed\") + DPDLAPI_getNrResults())\n");
		// the swaps log lines of their own, so the results are gathered and printed in one line
		script.append("string each = \"\"\n");
		for (String line : big) {
			String key = line.split(";")[0];
			script.append("s = DPDLAPI_swapDpdlChunk(\"big\", \"keyed:" + key + "\")\n"
					+ "each = each + DPDLAPI_getResultSet(h, \"keyed\")\n");
		}
		script.append("println(\"each \" + each)\ns = DPDLAPI_swapDpdlChunk(\"phonebook\", \"people\")\n"
				+ "println(\"first \" + p + \" \" + h + \" \" + DPDLAPI_getResultSet(p, \"people\"))\n");
		r.write("f.h", script.toString());
		r.run(null, "f.h");
		String out = r.scriptOut();
		assertTrue(out, out.contains("\nall " + records(big) + "\n"));
		assertTrue(out, out.contains("\nkey " + big.get(0).split(";")[0] + "=" + records(big.subList(0, 1)) + "1\n"));
		for (String missing : new String[] { "A", "K", big.get(39).split(";")[0] + "0", "Z" })
			assertTrue(out, out.contains("\nkey " + missing + "=0\n"));
		assertTrue(out, out.contains("\neach " + records(big) + "\n"));
		assertTrue(out, out.contains("\nfirst 1 2 " + records(rows) + "\n"));
	}
}
