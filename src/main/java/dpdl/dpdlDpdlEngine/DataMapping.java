package dpdl.dpdlDpdlEngine;

/**
 * Where the data of a data structure comes from. A data source is named directly: a `;`-separated
 * file ending in .csv, or a record store ending in .rec or .dpdlrec.
 */
public final class DataMapping
{
	public DataMapping() { }

	public static String getDataSourceHost(String source)
	{
		return source;
	}
}
