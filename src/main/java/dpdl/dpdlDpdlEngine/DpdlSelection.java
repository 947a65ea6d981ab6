package dpdl.dpdlDpdlEngine;

/**
 * The interface selection: the name after the select keyword that makes an interface block run.
 */
public class DpdlSelection
{
	public static String selectionName = "main";
}
