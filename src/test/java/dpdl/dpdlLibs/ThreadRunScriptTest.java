package dpdl.dpdlLibs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

/** The thread library (ThreadRun) a script loads with import("thread"). */
public class ThreadRunScriptTest
{
	@Test
	public void scriptRunsTheLibrarysRunnable() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"import \" + import(\"thread\") + \" \" + import(\"nosuchlib\"))\n"
				+ "println(\"ready \" + thread.isReady())\n"
				+ "object run = thread.getRunnable()\n"
				+ "run.run()\n"
				+ "println(\"ready \" + thread.isReady())\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nimport 1 0\nready false\nready true\n"));
	}
}
