/*
 * Bundles the values with their names, keys, slots, columns, count and kind as given; length comes
 * from values.length, so values must not be null.
 */
package dpdl.dpdlEncDec;

final class DataLayout {
	
	Object values[];
	private int length;
	String names[];
	private String keys[];
	int slots[];
	int columns[];
	int count;
	private int kind;
	
	public DataLayout(Object[] values, String[] names,String keys[],int slots[],int columns[], int count,int kind) {
        this.values = values;
        this.names = names;
        this.keys = keys;
        this.slots = slots;
        this.columns = columns;
        this.count = count;
        this.kind = kind;
        length =values.length;
    }

}
