package dpdl.dpdlLibs;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public final class ClassRefLookup {

	/**
	 * Byte form of the subfolder placed between the library path and the reference file name.
	 */
	private final byte[] pathPrefixBytes = new byte[] { (byte) 108, (byte) 105, (byte) 98, (byte) 115, (byte) 47 };
	private static HashMap classRefs= new HashMap(100), lookupCache = new HashMap();

	public ClassRefLookup() {

		try {

			String line, pathPrefix = new String(this.pathPrefixBytes);
			BufferedReader reader = new BufferedReader(
					new FileReader(
							DpdlSettings.DPDL_LIBRARY_PATH + pathPrefix + DpdlSettings.dpdl_class_ref));

			// Each line holds two space-separated columns; a line with fewer, such as a blank
			// line, is skipped.
			for (line = reader.readLine(); line != null; line = reader.readLine()) {

				String[] terms = line.split(" ");
				if (terms.length > 1) classRefs.put(terms[1], terms[0]); // second column is the key, first column the reference
			}

			reader.close();
		}
		catch (IOException e) { }
	}

	public static String lookupClassRef(String shortName) {

		String r;

		// Null results are cached too, but every null is then looked up again because the cache
		// hit test fails.
		if ((r = (String) lookupCache.get(shortName)) != null) {
			return r;
		}

		r = (String) classRefs.get(shortName);
		lookupCache.put(shortName, r);
		return r;
	}
}
