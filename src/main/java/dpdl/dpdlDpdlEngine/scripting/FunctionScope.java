/*
 * Keeps named script arrays at runtime as lists in one map, shared by all methods and guarded by
 * the instance lock. setValue parses a text form into typed elements, insertElement replaces or
 * appends one element, and getValue and getElement read the list back, the first as comma-joined
 * text. invoke answers the size and getObj qualifiers on an array name and renders values as plain
 * text for the array function.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

public final class FunctionScope extends FunctionHandler {

	/**
	 * Array name to ArrayList of elements; a name is absent until setValue or insertElement stores
	 * it.
	 */
	HashMap entries;

	/*
	 * stores values of function arrays at runtime
	 *
	 */

	public FunctionScope() {
		entries = new HashMap();
	}

	/**
	 * Joins the elements with commas and no spaces, so a list of 1, 2.5 and abc gives 1,2.5,abc;
	 * an unknown name gives a DpdlObject wrapping null instead of text.
	 */
	public final synchronized Object getValue ( String identifier ) {

		ArrayList arrayElement;
		if ( (arrayElement = (ArrayList) entries.get (identifier)) == null ) { return new DpdlObject(null); } 

		String value = "";
		Object[] array = arrayElement.toArray ();
		for ( int i = 0; i < array.length; i++ ) {
			if ( i < (array.length-1) ) value += (array [i] + ",");
			else value += array [i];
		}

		return new String ( value );
	}

	/**
	 * The index must be an Integer. String elements come back trimmed, other elements as stored;
	 * an unknown name reads from a fresh empty list, so any index there throws
	 * IndexOutOfBoundsException.
	 */
	public final synchronized Object getElement ( String identifier, Object index ) {

		ArrayList arrayElement;
		if ( (arrayElement = (ArrayList) entries.get (identifier)) == null ) arrayElement = new ArrayList ();

		int idx = ((Integer)index).intValue ();
		Object val;
		if ( (val = arrayElement.get (idx)) instanceof String ) {
			return ((String)val).trim ();
		} 
		else return arrayElement.get (idx);
	}

	/**
	 * Replaces the whole array with the parsed pieces of a String value; any other value type
	 * stores an empty list.
	 */
	public final synchronized void setValue ( String identifier, Object value ) {

		ArrayList al = new ArrayList ();
		String[] arr = new String[0];

		if ( value instanceof String ) {
			String stringvalue;
			String separator;

			stringvalue = ((String)value).replace("[","").replace("]","");

			// Semicolon takes precedence over comma, and space is the fallback: "[1;2,3]" splits
			// into "1" and "2,3", and the second piece is kept as text since it is not a number.
			if ( stringvalue.contains(";") ) { separator = ";"; } 
			else if ( stringvalue.contains(",") ) { separator = ","; } 
			else { separator = " "; }
			arr = stringvalue.split ( separator );
		}

		for ( int i = 0; i < arr.length; i++ ) {
			boolean matched = false;
			arr [i] = arr [i].trim ();  // "1, 2" gives the numbers 1 and 2

			// Whole numbers in int range become Integer, e.g. "-7"; a decimal such as "1.5" fails
			// Integer.parseInt and becomes Float.
			if ( arr [i].matches ("-?\\d+(\\.\\d+)?") ) {  // match a number with optional '-' and decimal.

				try {
					int val = Integer.parseInt ( arr [i] );
					al.add ( i, Integer.valueOf (val) );
					matched = true;
				}
				catch ( Exception e ) { matched = false; }

				if ( !matched ) {
					try {
						float val = Float.parseFloat ( arr [i] );
						al.add ( i, Float.valueOf (val) );
						matched = true;
					}
					catch ( Exception e ) { matched = false; }
				}

				if ( !matched ) {
					try {
						double val = Double.parseDouble ( arr [i] );
						al.add ( i, Double.valueOf (val) );
						matched = true;
					}
					catch ( Exception e ) { matched = false; }
				}

				if ( !matched ) {
					try {
						long val = Long.parseLong ( arr [i] );
						al.add ( i, new Long(val) );
						matched = true;
					}
					catch ( Exception e ) { matched = false; }
				}
			}
			else if ( arr [i].startsWith ("0x") ) {
				try {
					// Hex text that Byte.decode accepts becomes a Byte; a value outside the byte
					// range such as 0x80 fails and is kept as text.
					Byte val = Byte.decode ( arr [i] );
					al.add ( i, Byte.valueOf (val) );
					matched = true;
				}
				catch ( Exception e ) { matched = false; }
			}

			// Anything not parsed is kept as the trimmed piece.
			if ( !matched ) al.add ( i, arr [i] );
		}
		entries.put ( identifier, al );
	}

	public final synchronized void insertElement ( String identifier, Object index, Object element ) {

		ArrayList arrayElement;
		if ( (arrayElement = (ArrayList) entries.get (identifier)) == null ) {
			arrayElement = new ArrayList ();
		}

		int idx = ((Integer)index).intValue ();
		// Removing first makes the add replace the element at idx; at idx equal to the size the
		// remove fails silently and the add appends, while a larger idx makes the add throw.
		try { arrayElement.remove (idx); } catch ( Exception e ) {}
		arrayElement.add ( idx, element );
		entries.put ( identifier, arrayElement );
	}

	/**
	 * A name with a dot after its first character is read as array name plus qualifier; otherwise
	 * only custom and array are accepted.
	 */
	public final synchronized Object invoke ( String identifier, ArrayList params ) throws DeclarationAccessException {

		int idx = 0;
		if ( (idx = identifier.indexOf ('.')) > 0 ) {
			String arrayid = identifier.substring ( 0, idx );
			String qualifier = identifier.substring ( idx + 1);

			// For "list.size" returns the element count of list as an Integer.
			if ( qualifier.equals ("size") ){
				ArrayList arrayElement = (ArrayList) entries.get ( arrayid );
				return new Integer ( arrayElement.size () );
			}
			else if ( qualifier.equals ("getObj") ){
				ArrayList arrayElement = (ArrayList) entries.get ( arrayid );
				return new DpdlObject ( arrayElement );
			}
			else
				throw new DeclarationAccessException ();
		}
		else if ( identifier.equals ("custom") ) {
			ArrayList entry = (ArrayList) params.clone ();
			// custom answers with the not-available result whatever the parameters.
			return new String ( ErrorLog.NOT_AVAILABLE_RESULT );
		}
		else if ( identifier.equals ("array") ) {

			Object value;
			// The first parameter is unwrapped if it is a DpdlObject before it is rendered.
			if ( (value = params.get (0)) instanceof DpdlObject ) value = ((DpdlObject)value).getObject ();

			if (value instanceof ScriptStruct ) {
				return ((ScriptStruct)value).toString ();
			}
			else if (value instanceof EnumValue ) {
				return ((EnumValue)value).toString ();
			}
			else {
				// Other values use toString with all square brackets removed, so an ArrayList
				// prints as "1, 2, 3".
				return value.toString ().replace("[","").replace("]","");
			}

		} 
		else {
			throw new DeclarationAccessException ();
		}
	}
}
