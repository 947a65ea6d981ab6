package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import dpdl.dpdlDpdlEngine.DpdlSettings;

/**
 * A marker file that the licence check writes once its calendar cut-off has passed, and reads
 * before it.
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
	 * true once the marker has been written; before the cut-off a missing marker fails the check.
	 */
	public static boolean check()
	{
		return markerFile().exists();
	}
}
