/*
 * Lets a script load other script files as code objects, then call their functions and read or
 * write their variables through dotted names such as obj.member. loadCode runs the file in a new
 * DpdlInterpreter and stores it under the file's short name in instances; invoke, getValue and
 * setValue later find it there. setContext must be called first, since dotted names are checked
 * against the context's values. Array access gives no data.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import java.util.ArrayList;
import java.util.HashMap;

public final class ScriptBridge implements ContextHandler {

	/**
	 * Short script name to the ObjectReference wrapping its DpdlInterpreter, filled by loadCode.
	 */
	private HashMap instances;
	private HashMap pendingValues;

	ScriptInterpreter context;

	public ScriptBridge () { 
		pendingValues = new HashMap ();
		instances = new HashMap ();
	}

	// ContextHandler

	public final void setContext ( ScriptInterpreter ctx ) {
		context = ctx;
	}

	// DpdlVariableAccess

	public final Object getValue ( String name ) throws DeclarationAccessException {
		int idx = 0;

		if ( (idx=name.indexOf('.')) > 0 ) {

			String objectname = name.substring ( 0,idx );
			String membername = name.substring ( idx+1 );

			// The name before the dot must hold an ObjectReference in the context, and the code
			// object is then looked up in instances under that same name.
			if ( context.lookupValue ( objectname ) instanceof ObjectReference ) {
				ErrorLog script;
				ObjectReference object = (ObjectReference)instances.get ( objectname );

				// With no loaded code object under that name, the result is a reference wrapping
				// null rather than an exception.
				if ( object == null || (script=(DpdlInterpreter)object.getObject ()) == null ) {
					script = new DpdlInterpreter ( DpdlInterpreter.getEngineHost ()); 
					return new ObjectReference ( null );
				}
				Object value = null;
				// Any failure reading the member yields null.
				try { value = script.getVariable ( membername ); } catch ( Exception e ) { }
				return value;
			}
			else {
				throw new DeclarationAccessException ();
			}
		}
		else throw new DeclarationAccessException ();

	}

	public final void setValue ( String name, Object value ) throws ScriptException { 
		int idx = 0;

		if ( (idx=name.indexOf('.')) > 0 ) {

			String objectname = name.substring (0,idx);
			String membername = name.substring (idx+1);

			if ( context.lookupValue ( objectname ) instanceof ObjectReference ) {

				// the member is set in the code object stored under the object name, if there is one
				ObjectReference object = (ObjectReference)instances.get ( objectname );
				// With no code object under the name the assignment is dropped without error.
				if ( object != null ) ((DpdlInterpreter)object.getObject ()).setVariable ( membername, value );
			}
			else throw new DeclarationAccessException ();
		} else throw new DeclarationAccessException ();
	}

	// ArrayAccessor

	public final Object getElement ( String name, Object index ) {
		// Reads give the not-available result and writes are ignored.
		return new String ( ErrorLog.NOT_AVAILABLE_RESULT );
	}

	public final void insertElement ( String name, Object index, Object value ) { }

	// FunctionInvoker

	public final Object invoke ( String scriptname, ArrayList params ) throws ScriptException {
		Object value = null;
		int idx = 0;

		// A dotted name calls a function in a loaded code object; an undotted name is accepted
		// only as loadCode.
		if ( (idx=scriptname.indexOf('.')) > 0 ) {

			String objectref = scriptname.substring ( 0,idx );
			DpdlObject objref = (DpdlObject)context.lookupValue ( objectref );
			String identifier = objref.getIdentifier ();
			String callName = scriptname.substring ( idx + 1 ); 

			if ( params.size() > 0 ) {
				// A non-empty parameter list names the code object by its first entry, which must
				// be a String, instead of the prefix before the dot; the remaining entries are the
				// call's arguments.
				objectref = (String) params.get (0);
			}

			ObjectReference object;
			ErrorLog runtime = null;
			if ( (object=(ObjectReference)instances.get (objectref)) != null ) {

				runtime = (DpdlInterpreter)object.getObject ();
			}

			if ( runtime != null ) {

				try {
					ArrayList functionParams = (ArrayList) params.clone (); 
					if ( functionParams.size() > 0 ) {
						functionParams.remove (0);
					} 

					// Any failure in the call returns null.
					try { value = runtime.callMember ( callName, functionParams ); } catch ( Exception e ) { return value; }
					return value;
				} catch ( Exception e ) { return value; }
			}
		}
		else if ( scriptname.equals ("loadCode") ) {
			DpdlObject object;

			// Example: "lib/util.h" gives objectref "lib/util" and, from the text after the last
			// slash, script "util"; without a slash both are the filename minus ".h".
			String filename = (String)params.get (0), objectref = filename.replace (".h",""), script = objectref;
			int index = objectref.lastIndexOf ("/");

			if ( index != -1 ) {
				script = objectref.substring ( index+1, objectref.length () );
				objectref = filename.replace (".h","");
			}

			DpdlInterpreter runtime = new DpdlInterpreter (DpdlInterpreter.getEngineHost ()); 
			runtime.setIdentifier ( objectref );

			int returnValue = -1;
			// A file that fails to load raises ScriptException and nothing is stored.
			try { runtime.loadScript ( filename, null );
			} catch ( Exception e ) { throw new ScriptException (); }

			// executeAll must return an Integer other than -1 for the load to count; an exception
			// leaves -1.
			try { returnValue = ( (Integer) runtime.executeAll ()).intValue (); } 
			catch ( Exception e ) { System.out.println ( "Error in loading code: " + filename ); }

			if ( returnValue != -1 ) {

				// call the member named after the loaded script with the remaining parameters
				 
				try {
					// The member named after the script is called with the parameters after the
					// filename; its failure is ignored.
					ArrayList functionParams = (ArrayList) params.clone (); 
					functionParams.remove (0);
					runtime.callMember ( script, functionParams );
				} catch ( Exception e ) {}

				object = new ObjectReference ( runtime );
				object.setType ( DpdlObject.TYPE_CODEOBJ );
				object.setIdentifier ( objectref );
				// Stored under the short name, so later dotted calls and member access must use
				// that name.
				instances.put ( script, object );
			}
			else {
				// A failed run returns a reference wrapping null, which is not stored.
				object = new ObjectReference ( null );
			}
			return object;
		}
		// Also reached when a dotted call finds no loaded code object.
		throw new DeclarationAccessException ();
	}

}
