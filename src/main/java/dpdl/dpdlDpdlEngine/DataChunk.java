package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

/**
 * One chunk of a data-description script: its name, the data structure it belongs to, the number
 * of rows a decode keeps, and the name, type and size of each field. The field arrays are written
 * by index while the script is parsed, so they are allocated for MAX_VAR fields.
 */
public final class DataChunk
{
	public byte chunkId;
	public String chunkName;
	public int maxStorage;		// rows kept by one decode (the table size)
	public int usedSize;		// size of a row
	public int totalSize;
	public int varCount;
	public int declared = 0;	// fields whose type has been declared
	public boolean flushed = false;	// the row size was declared in the script
	public boolean ready = true;

	public String[] varNames;
	public int[] varSizes = new int[DpdlKeywords.MAX_VAR];
	public Type[] varTypes = new Type[DpdlKeywords.MAX_VAR];
	public boolean[] varPresent = new boolean[DpdlKeywords.MAX_VAR];
	public byte[] varKinds = new byte[DpdlKeywords.MAX_VAR];
	public NamedType[] vars = new NamedType[DpdlKeywords.MAX_VAR];

	/** the key field of an optimized chunk; column 0 unless the script names one */
	public NamedType keyField = new NamedType(Type.STRING);
	/** bytes of one packed row */
	public int dataSize;

	/** decode-time code lines of the interface entry of the same index, or null */
	Vector code = null;

	private String dataStructName;
	private boolean optimized = false;

	public DataChunk(String chunkName, String dataStructName)
	{
		this.chunkName = chunkName;
		this.dataStructName = dataStructName;
	}

	public final void setVarNames(Vector names)
	{
		varNames = new String[names.size()];
		names.copyInto(varNames);
	}

	/** the chunk is stored as a B-tree over its key field */
	public final void optimize(String mode, String algorithmType, String huffmanCoding)
	{
		optimized = true;
		DpdlLogger.log("chunk optimized: " + chunkName + " " + mode + " " + algorithmType + " " + huffmanCoding);
	}

	public final boolean isOptimized()
	{
		return optimized;
	}

	/** field k is the key field */
	public final void setKeyField(String type, String name, int k)
	{
		keyField = new NamedType(type, name);
		keyField.index = k;
	}

	public final void addIndexedEntry(int k, String type, String name)
	{
		vars[k] = new NamedType(type, name);
		vars[k].index = k;
		declared++;
	}

	/** the packed row size: each field is followed by one spare byte */
	public final int getRowSize()
	{
		int size = 0;
		for (int i = 0; i < varCount; i++)
			size += varSizes[i] + 1;
		return size;
	}

	/** the data structure the chunk belongs to; it names the chunk's cache store */
	public final String getDataStructName()
	{
		return dataStructName;
	}

	public final Vector getCode()
	{
		if (code == null || code.size() == 0)
			return null;
		return code;
	}

	public final void dumpChunk()
	{
		DpdlLogger.log("chunk: " + chunkName + "  data: " + dataStructName + "  rows: " + maxStorage + "  size: " + usedSize + "  optimized: " + optimized);
		for (int i = 0; i < varCount; i++)
			DpdlLogger.log("   " + varNames[i] + " : " + (varTypes[i] == null ? null : varTypes[i].type_) + " [" + varSizes[i] + "]");
	}
}
