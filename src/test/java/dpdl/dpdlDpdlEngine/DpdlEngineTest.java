package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

public class DpdlEngineTest
{
	@Test
	public void startRunsTheExampleScript() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.copy("examples/hello.h");
		r.run(null, "examples/hello.h");
		assertTrue(r.out, r.scriptOut().contains("hello dpdl\nsquare of 1: 1\nsquare of 2: 4\nsquare of 3: 9\n"));
		assertEquals(3, r.exit);
	}
}
