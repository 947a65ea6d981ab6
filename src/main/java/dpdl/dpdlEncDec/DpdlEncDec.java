package dpdl.dpdlEncDec;

/**
 * DpdlEngineBase as the script files see it, with the size of a script read from a file.
 */
public class DpdlEncDec extends DpdlEngineBase {

	public static int scriptSize = bufferSize;
}
