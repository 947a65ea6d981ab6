/*
 * Loads named helper libraries by reflection and calls their methods, keeping one instance per
 * library name. The constructor fixes the set of names that can be loaded; loadLibrary must
 * succeed for a name before callLibrary can reach it, and both share the loaded-instance map under
 * the object lock. Instance creation and method calls go through the inherited newInstance and
 * invokeMethod.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

public final class LibraryManager extends DpdlReflector {

	private final byte[] notLoadedMessageBytes = { 69, 114, 114, 111, 114, 58, 32, 110, 97, 116, 105, 118, 101, 32, 108, 105, 98, 114, 97, 114, 121, 32, 110, 101, 101, 100, 115, 32, 116, 111, 32, 98, 101, 32, 108, 111, 97, 100, 101, 100, 32, 102, 105, 114, 115, 116, 32 }; // "Error: native library needs to be loaded first "
	private final String notLoadedMessage = new String ( notLoadedMessageBytes );

	/**
	 * Fixed at construction; a name missing here can never be loaded.
	 */
	private HashMap libraryClassNames; // library name -> class name
	/**
	 * Library name to the object newInstance returned, filled only by loadLibrary.
	 */
	private HashMap loadedLibraries; // runtime instances

	public LibraryManager ( ErrorLog logger ) {
		super ( logger );

		libraryClassNames = new HashMap ();
		loadedLibraries = new HashMap ();

		// register the available libraries

		libraryClassNames.put ( "io", "dpdl.dpdlLibs.io.DpdlIO" );
		libraryClassNames.put ( "thread", "dpdl.dpdlLibs.ThreadRun" );
		libraryClassNames.put ( "xml", "dpdl.dpdlLibs.xml.XmlPullParserFactory" );
		libraryClassNames.put ( "json", "dpdl.dpdlLibs.json.Json" );
		libraryClassNames.put ( "http", "dpdl.dpdlLibs.http.DpdlHttp" );
		libraryClassNames.put ( "native", "dpdl.dpdlLibs.nativelib.DpdlNative" );
	}

	public final synchronized boolean isLoaded ( String libraryName ) {
		return loadedLibraries.containsKey ( libraryName );
	}

	/**
	 * Returns true for any registered name, also when it is already loaded; false for an unknown
	 * name or when creating the instance throws ScriptException.
	 */
	public final synchronized boolean loadLibrary ( String libraryName ) {

		String className = (String) libraryClassNames.get ( libraryName );

		try {
			ArrayList parameters = new ArrayList ();
			Object library;
			if ( className != null ) {
				if ( !loadedLibraries.containsKey ( libraryName ) ) { 
					// Created once per name with no constructor arguments; later loads reuse it.
					library = newInstance ( className, parameters );
					loadedLibraries.put ( libraryName, library );
				}
				return true;
			}
			else 
				return false;
		}
		catch ( ScriptException se ) {
			return false;
		}
	}

	public final synchronized Object callLibrary ( String libraryName, String methodName, ArrayList parameters ) {

		Object library = loadedLibraries.get ( libraryName );

		Object object;
		if ( library != null ) {
			object = null;
			// Only a DpdlObject instance is unwrapped; any other stored instance, or one wrapping
			// null, ends with -1.
			if ( library instanceof DpdlObject ) {
				object = ((DpdlObject)library).getObject();
			}
			if ( object != null ) {
				try {
					return invokeMethod ( object, methodName, parameters.toArray ());
				}
				catch ( ScriptException se ) {
					// A failed call prints the error and returns a DpdlObject wrapping null, which
					// differs from the -1 returned when the library is not loaded.
					System.out.println ( DpdlMessages.errorPrefix + se.getMessage () );
					return new DpdlObject ( null );
				}
			}
			else {
				return -1;
			}
		}
		else {
			System.out.println ( notLoadedMessage );
			return -1;
		}
	}
}
