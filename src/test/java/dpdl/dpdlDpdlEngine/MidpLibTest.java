package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

/** The MIDPLIB_* builtins (MidpCallDispatcher): no UI stands behind them, they answer fixed values. */
public class MidpLibTest
{
	@Test
	public void midpCallsAnswerAsTheDispatcherSetsOut() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "println(\"ui \" + MIDPLIB_Alert(\"t\", \"m\", 5) + \" \" + MIDPLIB_Form(4, \"title\") + \" \" + MIDPLIB_Canvas(2))\n"
				+ "int a = MIDPLIB_FormAppend(4, \"appended\")\n"
				+ "println(\" \" + a + \" \" + MIDPLIB_FormClear(4))\n"
				+ "println(\"g \" + MIDPLIB_graphicsSetCurrent(2) + MIDPLIB_graphicsSetColor(1, 2, 3, 4) + MIDPLIB_graphicsRepaint(2) + MIDPLIB_graphicsClear(2)"
				+ " + MIDPLIB_graphicsDrawString(2, \"s\", 1, 2, 3) + MIDPLIB_graphicsDrawLine(2, 1, 2, 3, 4) + MIDPLIB_graphicsFillRect(2, 1, 2, 3, 4) + MIDPLIB_graphicsDrawRect(2, 1, 2, 3, 4))\n"
				+ "println(\"rs \" + MIDPLIB_openRS(\"x\", 0, 1, 0) + \" \" + MIDPLIB_closeRS(0) + \" \" + MIDPLIB_getNumRecords(0) + \" \" + MIDPLIB_enumRecords(0, 0) + \" \" + MIDPLIB_resetEnum(0)"
				+ " + \" \" + MIDPLIB_getEnumNumRecords(0) + \" \" + MIDPLIB_getNextRecordID(0) + \" \" + MIDPLIB_getRecordSize(0, 1))\n"
				+ "println(\"data \" + MIDPLIB_addRSData(0, \"d\") + \" \" + MIDPLIB_addRSData(99, \"d\") + \" \" + MIDPLIB_setRSData(0, 1, \"d\") + \" \" + MIDPLIB_setRSData(-1, 1, \"d\")"
				+ " + \" \" + MIDPLIB_getRSData(0, 1) + \" \" + MIDPLIB_deleteRSData(0, 1))\n"
				+ "println(\"cal \" + MIDPLIB_getCalendarField(1) + \" \" + MIDPLIB_unknown(1))\n");
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("MIDPLIB_Alert(..)\nMIDPLIB_Form(..)\nMIDPLIB_Canvas(..)\nui 0 4 2\nappended 0 0\n"));
		assertTrue(r.out, out.contains("MIDPLIB_graphicsDrawRect(..)\ng 00000000\n"));
		assertTrue(r.out, out.contains("MIDPLIB_openRS(..):0\n") && out.contains("\nrs 0 0 0 0 0 0 -1 0\n"));
		assertTrue(r.out, out.contains("\ndata 0 -1 0 -1 null 0\n") && out.contains("\ncal 0 -1\n"));
	}
}
