package dpdl.dpdlLibs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dpdl.ProgramRun;

/** DpdlIO readStr / writeStr, through import("io"). */
public class IOScriptTest
{
	@Test
	public void scriptWritesAndReadsWholeFiles() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("in.txt", "line1\nline2\n");
		r.write("t.h", "import(\"io\")\n"
				+ "println(\"read \" + io.readStr(\"in.txt\"))\n"
				+ "println(\"write \" + io.writeStr(\"out.txt\", \"x y\") + \" \" + io.writeStr(\"no/such/dir.txt\", \"x\"))\n"
				+ "string none = io.readStr(\"missing.txt\")\n"
				+ "println(none)\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\nread line1line2\nwrite true false\nnull\n"));
		assertEquals("x y", new String(Files.readAllBytes(r.dir.resolve("out.txt"))));
	}

	/** each read closes its file: the process's open descriptors do not grow with the reads */
	@Test
	public void readStrClosesTheFile() throws Exception
	{
		String file = Files.createTempFile("dpdl", ".txt").toString();
		new File(file).deleteOnExit();
		File open = new File("/proc/self/fd");
		int before = open.list().length;
		for (int i = 0; i < 20; i++)
			assertEquals("", DpdlIO.readStr(file));
		assertTrue(open.list().length - before < 10);
	}
}
