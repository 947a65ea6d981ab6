package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named enum definition that maps each symbol to an int value.
 */
public final class EnumValue {

	private String identifier;

	int startLine;

	private ArrayList values; // list of object for enum value list
	HashMap symbolTable; // maps each symbol to its index

	private int nextIndex = 0;

	int endLine;

	Object value; // the value last assigned to a variable of this enum type

	private HashMap properties; // definition specific properties

	private static HashMap contexts = new HashMap (); // FunctionScope private values for enums instances is stored here indexed by identifier
	private static HashMap cachedDefinitions = new HashMap ();

	public EnumValue () {
		identifier = "null";
		startLine = 0;
		endLine = 0;
		values = new ArrayList (4);
		symbolTable = new HashMap ();
		properties = new HashMap ();
	}

	public EnumValue ( String name ) {
		identifier = name;
		startLine = 0;
		endLine = 0;
		values = new ArrayList (4);
		symbolTable = new HashMap ();
		properties = new HashMap ();
	}

	/**
	 * Copies the containers but shares their elements. Copying nextIndex lets numbering continue
	 * from the source.
	 */
	public EnumValue ( EnumValue enumValue ) {
		identifier = enumValue.identifier;
		startLine = enumValue.startLine;
		endLine = enumValue.endLine;
		values = new ArrayList ( enumValue.values );
		symbolTable = new HashMap ( enumValue.symbolTable );
		properties = new HashMap ( enumValue.properties );
		nextIndex = enumValue.nextIndex;
	}

	public final int defineSymbol ( String sym, int value ) {
		// Integer.MAX_VALUE means no explicit value was given. Explicit values still advance the
		// position: A gives 0, B=10 gives 10 and returns 1, then C gives 2.
		if ( value == Integer.MAX_VALUE ) { // default value
			symbolTable.put ( sym, nextIndex );
		}
		else {
			symbolTable.put ( sym, value );
		}

		int ret = nextIndex;
		nextIndex += 1;
		return ret;
	}

	/**
	 * An unknown symbol throws NullPointerException on unboxing.
	 */
	public final int getSymbolIndex ( String sym ) { return ((Integer)symbolTable.get ( sym )).intValue (); }

	public final String toString () {
		String str = "";
		if ( value != null ) return "" + value; // an assigned enum variable shows its value
		FunctionScope private_values;
		// contexts is static and keyed by identifier, so enums with the same name share private
		// values, which print before the symbols.
		if ( ( private_values = (FunctionScope)contexts.get ( identifier )) != null )
			if ( private_values.entries.size () > 0 ) str += private_values.entries.toString () + ", ";

		str += symbolTable;
		return str; 
	} 

}
