/*
 * Runs script code through a native library. The static initializer tries once to load the
 * library, unless DpdlEngine.jsLibWarning is set. Both synchronized entry points check
 * libraryLoaded first, then call a native method with the shared execFlags. The int path returns
 * status codes, and the byte path returns the native buffer or a fallback text.
 */
package dpdl.dpdlDpdlEngine.extensions.qjs;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.scripting.ErrorLog;

import unnamed.NativeLibraryLoader;

public class DpdlEmbeddedInterfaceJs {
    /**
     * Read once at class initialization, so later changes to ErrorLog.nativeExecFlags do not reach
     * the native calls.
     */
    private static int execFlags = ErrorLog.nativeExecFlags;
    private static byte[] errorBytes = {101,114,114,111,114};
    private static boolean libraryLoaded = false;

    static {
        // libraryLoaded stays false when loadLibrary cannot load the library.
        if (!DpdlEngine.jsLibWarning) {
            libraryLoaded = NativeLibraryLoader.loadLibrary(DpdlSettings.DPDL_JS_LIB);
        }
    }

    public synchronized int execCodeC(String scriptCode, String[] variableIn) {
        try {
            if (!libraryLoaded) {
                // -23 marks a library that was never loaded, which keeps it apart from -1 for an
                // exception thrown during the native call.
                return -23;
            }

            return DPDLEXT_execCode(scriptCode, variableIn, execFlags);

        } catch(Exception e) {
            return -1;
        }
    }

    public synchronized byte[] execCodeCBuf(String scriptCode, String[] variableIn, String out) {
        try {

            if (!libraryLoaded) {
                return "N/A".getBytes();
            }

            return DPDLEXT_execCodeBuf(scriptCode, variableIn, out, execFlags);
        } catch(Exception e) {
            // Any exception is turned into the fixed text held in errorBytes instead of
            // propagating to the caller.
            return (new String(errorBytes)).getBytes();
        }
    }

    public native int DPDLEXT_execCode(String scriptCode, String[] variableIn, int flags);
    public native byte[] DPDLEXT_execCodeBuf(String scriptCode, String[] variableIn, String out, int flags);

}
