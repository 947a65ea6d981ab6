/*
 * Reads CRC values out of the engine jar named by DpdlSettings.DPDL_JAR and lists the classes of a
 * jar. loadClassBytes gives the CRC of one class entry and getJarFingerprint joins the CRCs of
 * every entry, each as the bytes of decimal text, with the bytes of "null" returned when the jar
 * cannot be read. Although it extends ClassLoader, the shown methods are static helpers that
 * define no classes.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ScriptCipher extends ClassLoader {

	private static final byte[] classSuffixBytes = { 46, 99, 108, 97, 115, 115 }; // ".class"
	private static final String classSuffix = new String ( classSuffixBytes );

	private HashMap classCache = new HashMap();

	public ScriptCipher () {
	}

	public String toString () {
		return ScriptCipher.class.getName ();
	}

	/**
	 * Turns a dotted class name into a jar path by replacing dots with slashes and appending
	 * classSuffix, e.g. a.b.C becomes a/b/C followed by the suffix.
	 */
	public static byte[] loadClassBytes ( String name ) {
		return findEntryCrc ( name.replaceAll ("\\.", "/") + classSuffix, DpdlSettings.DPDL_JAR );
	}

	public static byte[] getJarFingerprint () { 
		return buildJarFingerprint ( DpdlSettings.DPDL_JAR );
	}

	private static byte[] findEntryCrc ( String name, String jar ) {

		String crc = "";
		try {
			JarFile jarfile = new JarFile ( jar );
			Enumeration entries = jarfile.entries ();

			while ( entries.hasMoreElements () ) {
				JarEntry entry = (JarEntry) entries.nextElement ();
				// Matching uses contains on the text before the built path's last dot, so the
				// first class entry in jar order whose name includes it wins, which can be a
				// longer name sharing that prefix; JarEntry.getCrc gives -1 when the CRC is
				// unknown.
				if ( entry.getName ().endsWith (classSuffix) && entry.getName ().contains ( name.substring ( 0,name.lastIndexOf (".") )) ) { return ( crc + entry.getCrc () ).getBytes (); }
			} 
		} catch ( IOException ioe ) { return "null".getBytes (); }

		// No matching entry also yields the bytes of "null".
		return "null".getBytes ();
	}

	private static byte[] buildJarFingerprint ( String jar ) {

		String fingerprint = "";

		try {
			JarFile jarfile = new JarFile ( jar ); 
			Enumeration entries = jarfile.entries ();
			while ( entries.hasMoreElements () ) {
				JarEntry entry = (JarEntry) entries.nextElement ();
				// CRCs are concatenated without separators in the jar's entry order; an empty jar
				// gives an empty array.
				fingerprint += entry.getCrc ();
			} 
		} catch ( IOException ioe ) { return "null".getBytes (); }

  		return fingerprint.getBytes (); 
	} 

	public static void printClassNames ( String jarfile ) {

		try { 
			// The path is resolved under the current working directory, unlike the helpers above
			// which use DPDL_JAR.
			JarFile jarFile = new JarFile ( "./" + jarfile );
			Enumeration entries = jarFile.entries ();

			while ( entries.hasMoreElements () ) {
				JarEntry entry = (JarEntry) entries.nextElement ();
				String name = entry.getName (); 

          			if ( name.endsWith (classSuffix) ) {
					String smallname = name.substring ( name.lastIndexOf ('/')+1 );
					String bigname = name.replaceAll ("/", ".");

					// An entry a/b/C.class prints as "a.b.C C".
					smallname = smallname.replace (".class","");
					bigname = bigname.replace (".class","");

					System.out.println ( bigname + " " + smallname ); 
				}

			} 
		} catch ( IOException ioe ) { System.out.println (""); }
	} 
}
