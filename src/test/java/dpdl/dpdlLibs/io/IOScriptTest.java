package dpdl.dpdlLibs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlLibs.Builtins;

/** DpdlIO readStr / writeStr, through import("io") and through the class-reference file. */
public class IOScriptTest
{
	@Test
	public void scriptWritesAndReadsWholeFiles() throws Exception
	{
		ProgramRun r = new ProgramRun();
		// blank lines in the class-reference file must not break the start or the lookup
		Path ref = r.dir.resolve("libs/dpdl_class_ref.txt");
		Files.write(ref, ("\n" + new String(Files.readAllBytes(ref)) + "\n\n").getBytes());
		r.write("in.txt", "line1\nline2\n");
		r.write("t.h", "import(\"io\")\n"
				+ "println(\"read \" + io.readStr(\"in.txt\"))\n"
				+ "println(\"write \" + io.writeStr(\"out.txt\", \"x y\") + \" \" + io.writeStr(\"no/such/dir.txt\", \"x\"))\n"
				+ "object f = " + Builtins.name("newInstanceCommand") + "(\"DpdlIO\")\n"
				+ "println(\"again \" + f.readStr(\"out.txt\"))\n"
				+ "string none = f.readStr(\"missing.txt\")\n"
				+ "println(none)\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\nread line1line2\nwrite true false\nagain x y\nnull\n"));
		assertEquals("x y", new String(Files.readAllBytes(r.dir.resolve("out.txt"))));
	}
}
