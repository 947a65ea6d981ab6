package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import dpdl.dpdlDpdlEngine.DpdlSettings;

/**
 * A marker file that stays once the calendar cut-off of the licence check has passed, so turning
 * the clock back does not make an expired key active again.
 */
public final class ExpiryMarker
{
	private static final String markerName = ".dpdl_expired";

	private static File markerFile() { return new File(DpdlSettings.DPDL_LIBRARY_PATH + markerName); }

	/**
	 * Writes the marker with the date it was written; an existing marker is kept.
	 */
	public static void write() throws IOException
	{
		File f = markerFile();
		if (f.exists())
			return;
		CalendarReader cr = new CalendarReader();
		FileWriter fw = new FileWriter(f);
		fw.write(cr.getCalendarField(1) + "-" + (cr.getCalendarField(2) + 1) + "\n");
		fw.close();
	}

	/**
	 * true while no marker has been written, false once the cut-off has been passed.
	 */
	public static boolean check()
	{
		return !markerFile().exists();
	}
}
