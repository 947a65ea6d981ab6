/*
 * Declares an empty public class whose constructor does nothing.
 */
package dpdl.dpdlUI;

public class Display
{
	public Display()
	{
	}
}
