package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dpdl.ProgramRun;

/** Record stores reached from scripts through the DPDLLIB_* builtins (DpdlLibBridge → RecordStore). */
public class RecordStoreScriptTest
{
	@Test
	public void recordStoreKeepsItsRecordsForTheNextRun() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("a.h", "int id = DPDLLIB_openRS(\"notes\", 0, 1, 1)\n"
				+ "int r1 = DPDLLIB_addRSData(id, \"alpha\")\n"
				+ "int r2 = DPDLLIB_addRSData(id, \"beta\")\n"
				+ "int r3 = DPDLLIB_addRSData(id, \"gone\")\n"
				+ "println(\"ids \" + id + \" \" + r1 + \" \" + r2 + \" \" + r3 + \" \" + DPDLLIB_getRSData(id, r1))\n"
				+ "println(\"set \" + DPDLLIB_setRSData(id, r2, 2, \"XY\") + \" \" + DPDLLIB_getRSData(id, r2) + \" \" + DPDLLIB_getRecordSize(id, r2))\n"
				+ "println(\"del \" + DPDLLIB_deleteRSData(id, r3) + \" \" + DPDLLIB_getNumRecords(id) + \" \" + DPDLLIB_closeRS(id))\n");
		r.write("b.h", "int id = DPDLLIB_openRSId(3, \"notes\", 0, 1, 0)\n"
				+ "println(\"again \" + id + \" \" + DPDLLIB_getNumRecords(id) + \" \" + DPDLLIB_getRSData(id, 1) + \" \" + DPDLLIB_getRSData(id, 2))\n"
				+ "println(\"gone \" + DPDLLIB_closeRS(id) + \" \" + DPDLLIB_deleteRS(\"notes\") + \" \" + DPDLLIB_openRS(\"notes\", 0, 1, 0))\n");
		r.run(null, "a.h");
		assertTrue(r.out, r.scriptOut().contains("\nids 0 1 2 3 alpha\nset 1 beXY 4\ndel 1 2 1\n"));
		r.run(null, "b.h");
		assertTrue(r.out, r.scriptOut().contains("\nagain 3 2 alpha beXY\ngone 1 1 -1\n"));
	}

	@Test
	public void scriptWalksTheRecordIds() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "int id = DPDLLIB_openRS(\"walk\", 0, 1, 1)\n"
				+ "DPDLLIB_addRSData(id, \"a\")\nDPDLLIB_addRSData(id, \"b\")\nDPDLLIB_addRSData(id, \"c\")\n"
				+ "println(\"enum \" + DPDLLIB_enumRecords(id, 1) + \" \" + DPDLLIB_getEnumNumRecords(id))\n"
				+ "println(\"new \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id))\n"
				+ "println(\"reset \" + DPDLLIB_resetEnum(id) + \" \" + DPDLLIB_getNextRecordID(id))\n"
				+ "DPDLLIB_deleteRSData(id, 2)\nDPDLLIB_addRSData(id, \"d\")\n"
				+ "println(\"rebuild \" + DPDLLIB_rebuildEnum(id) + \" \" + DPDLLIB_getEnumNumRecords(id) + \" \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_getNextRecordID(id))\n"
				+ "int up = DPDLLIB_openRS(\"walk\", 0, 1, 0)\n"
				+ "println(\"up \" + DPDLLIB_enumRecords(up, 0) + \" \" + DPDLLIB_getNextRecordID(up) + \" \" + DPDLLIB_getNextRecordID(up) + \" \" + DPDLLIB_getNextRecordID(up) + \" \" + DPDLLIB_getNextRecordID(up))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nenum 1 3\nnew 3 2 1 -1\nreset 1 3\nrebuild 1 3 4 3 1 -1\nup 1 1 3 4 -1\n"));
	}

	/** Ids are not given out again, within a run or in the next, also when the newest record was deleted. */
	@Test
	public void recordIdsAreNeverReused() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("a.h", "int id = DPDLLIB_openRS(\"ids\", 0, 1, 1)\n"
				+ "DPDLLIB_addRSData(id, \"a\")\nDPDLLIB_addRSData(id, \"b\")\n"
				+ "DPDLLIB_deleteRSData(id, 2)\n"
				+ "println(\"next \" + DPDLLIB_addRSData(id, \"c\"))\n"
				+ "DPDLLIB_deleteRSData(id, 3)\n");
		r.write("b.h", "int id = DPDLLIB_openRS(\"ids\", 0, 1, 0)\n"
				+ "println(\"next \" + DPDLLIB_addRSData(id, \"d\") + \" \" + DPDLLIB_getNumRecords(id))\n");
		r.run(null, "a.h");
		assertTrue(r.out, r.scriptOut().contains("\nnext 3\n"));
		r.run(null, "b.h");
		assertTrue(r.out, r.scriptOut().contains("\nnext 4 2\n"));
		r.run(null, "b.h");
		assertTrue(r.out, r.scriptOut().contains("\nnext 5 3\n"));
	}

	/** An automatic id skips the slots held, also one opened by id, and is -1 once all MAX_RS (10) are held. */
	@Test
	public void automaticIdsTakeOnlyFreeSlots() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "int a = DPDLLIB_openRSId(1, \"a\", 0, 1, 1)\n"
				+ "DPDLLIB_addRSData(a, \"kept\")\n"
				+ "int b = DPDLLIB_openRS(\"b\", 0, 1, 1)\n"
				+ "DPDLLIB_addRSData(b, \"first\")\n"
				+ "string ids = \"\"\nint i = 0\n"
				+ "while (i < 9)\n  ids = ids + \" \" + DPDLLIB_openRS(\"s\" + i, 0, 1, 1)\n  i = i + 1\nendwhile\n"
				+ "println(\"slots \" + a + \" \" + b + ids + \" \" + DPDLLIB_getRSData(a, 1) + \" \" + DPDLLIB_getRSData(b, 1))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nslots 1 2 3 4 5 6 7 8 9 0 -1 kept first\n"));
	}

	/** The failure values of the record calls: -1, 0 or the text "null", as each branch sets out. */
	@Test
	public void failedRecordCallsGiveTheirFailureValues() throws Exception
	{
		ProgramRun r = new ProgramRun();
		r.write("t.h", "int id = DPDLLIB_openRS(\"f\", 0, 1, 1)\n"
				+ "int rec = DPDLLIB_addRSData(id, \"keep\")\n"
				+ "println(\"neg \" + DPDLLIB_setRSData(id, rec, -1, \"x\") + \" \" + DPDLLIB_getRSData(id, rec))\n"
				+ "DPDLLIB_deleteRSData(id, rec)\n"
				+ "println(\"deleted \" + DPDLLIB_getRSData(id, rec) + \" \" + DPDLLIB_getRecordSize(id, rec) + \" \" + DPDLLIB_setRSData(id, rec, 0, \"q\") + \" \" + DPDLLIB_deleteRSData(id, rec))\n"
				+ "println(\"noenum \" + DPDLLIB_getNextRecordID(id) + \" \" + DPDLLIB_resetEnum(id) + \" \" + DPDLLIB_getEnumNumRecords(id) + \" \" + DPDLLIB_enumRecords(id, 0) + \" \" + DPDLLIB_enumRecords(id, 1))\n"
				+ "DPDLLIB_closeRS(id)\n"
				+ "println(\"closed \" + DPDLLIB_closeRS(id) + \" \" + DPDLLIB_addRSData(id, \"q\") + \" \" + DPDLLIB_getNumRecords(id) + \" \" + DPDLLIB_getRSData(id, 1) + \" \" + DPDLLIB_deleteRSData(id, 1) + \" \" + DPDLLIB_enumRecords(id, 0))\n"
				+ "println(\"missing \" + DPDLLIB_openRS(\"none\", 0, 1, 0) + \" \" + DPDLLIB_openRSId(" + 99 + ", \"f\", 0, 1, 1) + \" \" + DPDLLIB_deleteRS(\"none\"))\n");
		r.run(null, "t.h");
		assertTrue(r.out, r.scriptOut().contains("\nneg -1 keep\ndeleted null -1 -1 -1\nnoenum -1 -1 -1 1 0\nclosed 0 -1 -1 null 0 -1\nmissing -1 -1 0\n"));
		assertEquals(0, r.exit);
	}
}
