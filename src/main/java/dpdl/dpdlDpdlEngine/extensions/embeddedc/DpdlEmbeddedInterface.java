package dpdl.dpdlDpdlEngine.extensions.embeddedc;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.scripting.ErrorLog;

import unnamed.NativeLibraryLoader;

/** The DpdlEmbeddedInterface class is the Java interface with the native Dpdl runtime.
* @see DpdlInterpreter
*/

public class DpdlEmbeddedInterface
{
    private static int execMode = ErrorLog.nativeExecMode;
    private static byte[] errorBytes = { 'e', 'r', 'r', 'o', 'r' }; 

    private static boolean libLoaded = false;

/** Loads the native library configured in DpdlSettings, unless
* DpdlEngine.checksumMismatch is set.
* @see DpdlSettings
*/

    static
    {
        // When the checksum mismatch flag is set, the library is never loaded and both exec
        // methods report the not-loaded result.
        if (!DpdlEngine.checksumMismatch)
        {
            // True only when the loader reports the library loaded.
            libLoaded = NativeLibraryLoader.loadNativeLibrary(DpdlSettings.DPDL_NATIVE_LIB);
        }
    }

/** Native execution of code.<br>
  * It returns an int. 
  * @param code the native code string to be executed 
  * @param args array of arguments
  * @param execMode execution param
  */

    public native int DPDLEXT_execCode(String code, String[] args, int execMode);


/** Native execution of code.
  * It returns a byte array. 
  * @param code the native code string to be executed 
  * @param args array of arguments
  * @param path the path passed to the native library
  * @param execMode execution param
  */

    public native byte[] DPDLEXT_execCodeBuf(String code, String[] args, String path, int execMode);     
  
/** This methods are used as machine interface to *C* Dpdl implementations.
* Returns -23 if the native library is not loaded, -1 on error.
*/
    public synchronized int execCodeC(String code, String[] args)
    {
        int result = -1;
        try
        {
            if (libLoaded == false)
            {
                // -23 separates "library not loaded" from the -1 returned when a native call
                // throws.
                return -23;
            }

            result = DPDLEXT_execCode(code, args, execMode); 
        }
        catch (Exception e)
        {
            result = -1;
        }

        return result;
    }

/** This methods are used as machine interface to *C* Dpdl implementations.
*/
    public synchronized byte[] execCodeCBuf(String code, String[] args, String path)
    {
        byte[] result;

        try
        {
            if (libLoaded)
            {
                result = DPDLEXT_execCodeBuf(code, args, path, execMode); 
            }
            else { result = "N/A".getBytes();}
        }
        catch(Exception e)
        {
           result = new String(errorBytes).getBytes();
        }

        return result;
    }

}
