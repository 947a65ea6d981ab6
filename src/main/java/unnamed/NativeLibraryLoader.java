package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.File;

/**
 * Loads the native libraries of the embedded-code hosts. A library is looked for under
 * DpdlSettings.DPDL_LIBRARY_PATH, by the name as given or by the platform's file name for it
 * (System.mapLibraryName, e.g. "x" gives "libx.so" on Linux).
 */
public final class NativeLibraryLoader
{
	/**
	 * Returns the absolute path of the library file, or null when none is found.
	 */
	public static String resolveLibraryPath(String libName)
	{
		String[] candidates = { libName,
				DpdlSettings.DPDL_LIBRARY_PATH + libName,
				DpdlSettings.DPDL_LIBRARY_PATH + System.mapLibraryName(libName) };

		for (int i = 0; i < candidates.length; i++)
		{
			File f = new File(candidates[i]);
			if (f.isFile())
				return f.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Loads the library found under the library path. Returns false, after logging why, when it
	 * is not there or cannot be linked.
	 */
	public static boolean loadNativeLibrary(String libName)
	{
		String path = resolveLibraryPath(libName);

		if (path == null)
		{
			DpdlLogger.log("native library not found: " + libName);
			return false;
		}
		try {
			System.load(path);
			return true;
		}
		catch (UnsatisfiedLinkError e) {
			DpdlLogger.log("unable to load native library " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Like loadNativeLibrary, but a library that is not under the library path is looked up on
	 * the JVM's own library path (java.library.path).
	 */
	public static boolean loadLibrary(String libName)
	{
		if (resolveLibraryPath(libName) != null)
			return loadNativeLibrary(libName);
		try {
			System.loadLibrary(libName);
			return true;
		}
		catch (UnsatisfiedLinkError e) {
			DpdlLogger.log("unable to load native library " + libName + ": " + e.getMessage());
			return false;
		}
	}
}
