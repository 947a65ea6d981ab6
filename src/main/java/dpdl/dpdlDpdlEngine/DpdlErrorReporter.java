/*
 * Static helpers that write error and status text through DpdlLogger.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

/**
 * ...handles error reports
 */
public class DpdlErrorReporter
{
	//Error Levels:
	public static int LEVEL0=0;
	public static int LEVEL1=1;
	public static int LEVEL2=2;
	public static int LEVEL3=3;
	public static int LEVEL4=4;
	
		
	/**
	 * The line number is printed as given, followed by an empty line.
	 */
	public static void printErrorAtLine(String txt, int line)
	{
		DpdlLogger.log("ERROR: "+txt);
		DpdlLogger.log("at LINE nr. "+line+"\n");
	}
	
	public static void Error(String txt)
	{
		DpdlLogger.log("#######################################################");
		DpdlLogger.log("ERROR at 0xefea94: ");
		DpdlLogger.log(txt);
		DpdlLogger.log("########################################################");
	}
	
	/**
	 * The level argument is ignored; every message is logged.
	 */
	public static void LogDpdlMsg(String msg,int level)
	{
		DpdlLogger.log(msg);
	}
}
