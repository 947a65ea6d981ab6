package dpdl.dpdlLogging;

/**
 * Writes the engine's log lines, and the script println builtin, to standard output.
 */
public class DpdlLogger
{
	public static void log(String msg)
	{
		System.out.println(msg);
	}
}
