/*
 * Holds a schema's values, names, keys, lookup tables and type handlers, and finds positions of
 * names or keys by linear search.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.NamedType;

import java.util.Hashtable;

public class VarTable  {

	private int valueCount =0;
	public String keys[];
	public String varNames[];
	private int lengths[];
	int nameIndexes[];
	int keyIndexes[];
	private int offset;
	public Object values[];
	int flags[];
	int mode;
	
	private Hashtable cache;
	public NamedType handler;
	Hashtable nameIndex;
	Hashtable indexByName;
	NamedType handlers[];
	private String name;
	
	/*
	 * Constructor initializes all lookup tables and metadata.
	 */
	public VarTable(String schemaName, Object[] dataValues, Hashtable nameToIndex, Hashtable indexToName, 
			String[] schemaKeys, NamedType typeHandler, Hashtable valueCache, int chunkOffset, 
			String[] fieldNames, int[] fieldLengths) {
		
		this.name = schemaName;
		this.values = dataValues;
		this.nameIndex = nameToIndex;
		this.indexByName = indexToName;
		this.keys = schemaKeys;
		this.handler = typeHandler;
		this.cache = valueCache;
		this.offset = chunkOffset;
		this.varNames = fieldNames;
		// dataValues must not be null, since its length is read here.
		this.valueCount = dataValues.length;
		this.lengths = fieldLengths;
	}
	
	
	/*
	 * Looks up variable index by name.
	 * Returns 500 if not found.
	 */
	final int indexOfName(String name) {
		// The result is reset to 500 after each miss, and a match breaks before that reset. Names
		// {"a","b"} with "b" give 1, and "c" gives 500. Empty varNames gives 0, and a null name
		// throws.
		int idx = 0;
		for (int i = 0; i < varNames.length; i++) {
			if (name.equals(varNames[i])) {
				idx = i;
				break;
			}
			idx = 500;}
		
		return idx;
	}
	/*
	 * Returns the index of a key in keys array.
	 * Returns 500 if not found.
	 */
	final int indexOfKey(String key) {
		// Works like indexOfName: a missing key gives 500, and empty keys gives 0.
		int idx = 0;
		for (int i = 0; i < keys.length; i++) {
			if (key.equals(keys[i])) {
				idx = i;
				break;
			}
			idx = 500;}
		
		return idx;
	}

}
