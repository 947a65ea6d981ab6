package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

/** The record file system reached from scripts: DPDLLIB_*FS → DpdlLibBridge → FileManager → FileSystem. */
public class RecordFileSystemTest
{
	@Test
	public void filesKeepTheirContentAfterARemount() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("a.h", "int fs = DPDLLIB_createFS(\"myfs\")\n"
				+ "int d = DPDLLIB_mkdirFS(fs, \"docs\")\n"
				+ "int f1 = DPDLLIB_mkfileFS(fs, \"/docs\", \"a.txt\")\n"
				+ "int f2 = DPDLLIB_mkfileFS(fs, \"/\", \"top.txt\")\n"
				+ "println(\"made \" + fs + \" \" + d + \" \" + f1 + \" \" + f2)\n"
				+ "println(\"write \" + DPDLLIB_writeFS(fs, f1, \"hello file\") + \" \" + DPDLLIB_writeFS(fs, f2, \"top\"))\n"
				+ "println(\"read \" + DPDLLIB_readFS(fs, f1) + \"|\" + DPDLLIB_readFS(fs, f2))\n"
				+ "println(\"print \" + DPDLLIB_printdirFS(fs))\n"
				+ "println(\"unmount \" + DPDLLIB_unmountFS(fs))\n"
				+ "int fs2 = DPDLLIB_createFS(\"myfs\")\n"
				+ "int g = DPDLLIB_mkfileFS(fs2, \"/docs\", \"a.txt\")\n"
				+ "println(\"again \" + fs2 + \" \" + DPDLLIB_readFS(fs2, g))\n");
		r.write("b.h", "int fs = DPDLLIB_createFS(\"myfs\")\n"
				+ "println(\"next run \" + DPDLLIB_readFS(fs, DPDLLIB_mkfileFS(fs, \"/\", \"top.txt\")))\n");
		r.run(null, "a.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\nmade 0 1 0 1\nwrite 1 1\nread hello file|top\n"));
		assertTrue(r.out, out.contains("\n/\n") && out.contains("\n docs/\n      a.txt\n") && out.contains("\n top.txt\n"));
		assertTrue(r.out, out.contains("\nprint 1\nunmount 1\nagain 1 hello file\n"));
		r.run(null, "b.h");
		assertTrue(r.out, r.scriptOut().contains("\nnext run top\n"));
	}

	/** Missing paths, taken names, bad handles, an unmounted file system and a too long name give -1 or the placeholder "null". */
	@Test
	public void failedFileSystemCallsGiveTheirFailureValues() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "int fs = DPDLLIB_createFS(\"bad\")\n"
				+ "DPDLLIB_mkdirFS(fs, \"docs\")\n"
				+ "int f = DPDLLIB_mkfileFS(fs, \"/docs\", \"a.txt\")\n"
				+ "println(\"missing \" + DPDLLIB_mkfileFS(fs, \"/nodir\", \"x.txt\") + \" \" + DPDLLIB_mkfileFS(fs, \"/\", \"docs\") + \" \" + DPDLLIB_mkfileFS(fs, \"docs\", \"x.txt\"))\n"
				+ "println(\"names \" + DPDLLIB_mkdirFS(fs, \"docs\") + \" \" + DPDLLIB_mkdirFS(fs, \"a/b\"))\n"
				+ "println(\"handles \" + DPDLLIB_readFS(fs, 7) + \" \" + DPDLLIB_writeFS(fs, 7, \"x\") + \" \" + DPDLLIB_readFS(fs, -1) + \" \" + DPDLLIB_mkdirFS(9, \"x\") + \" \" + DPDLLIB_readFS(9, f))\n"
				+ "DPDLLIB_unmountFS(fs)\n"
				+ "println(\"unmounted \" + DPDLLIB_unmountFS(fs) + \" \" + DPDLLIB_readFS(fs, f) + \" \" + DPDLLIB_writeFS(fs, f, \"x\") + \" \" + DPDLLIB_mkfileFS(fs, \"/\", \"y\") + \" \" + DPDLLIB_mkdirFS(fs, \"z\"))\n"
				+ "println(\"long name \" + DPDLLIB_createFS(\"" + "n".repeat(33) + "\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nmissing -1 -1 -1\nnames -1 -1\nhandles null -1 null -1 null\nunmounted -1 null -1 -1 -1\n"));
		assertTrue(r.out, r.scriptOut().contains("\nlong name -1\n"));
	}
}
