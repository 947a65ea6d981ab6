package dpdl.dpdlEncDec;

/**
 * Keeps the given arrays as they are. length comes from values, while count is passed in
 * separately.
 */
final class DataLayout {
	
	Object values[];
	private int length;
	String names[];
	private String keys[];
	int starts[];
	int ends[];
	int count;
	private int kind;
	
	public DataLayout(Object[] values, String[] names,String keys[],int starts[],int ends[], int count,int kind) {
        this.values = values;
        this.names = names;
        this.keys = keys;
        this.starts = starts;
        this.ends = ends;
        this.count = count;
        this.kind = kind;
        length =values.length;
    }

}
