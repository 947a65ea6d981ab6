package dpdl.dpdlDpdlEngine.extensions.custom;

import dpdl.dpdlDpdlEngine.scripting.ErrorLog;

import unnamed.NativeLibraryLoader;

/** The DpdlEmbeddedInterfaceCustom class is the entry point to access a runtime
* library, provided by the user for platform-specific low level purposes.
* @see DpdlInterpreter
*/


public class DpdlEmbeddedInterfaceCustom
{
    /**
     * Read once, when the class initializes, and shared by all instances.
     */
    private static int execMode = ErrorLog.nativeExecMode;
    private static byte[] errorBytes = { 'e', 'r', 'r', 'o', 'r' }; 

    private String libPath = "null";
    private boolean libLoaded = false;

    private Runtime runtime = null;

/** Constructor. Loads the native library with the given name.
*/

    public DpdlEmbeddedInterfaceCustom(String libName)
    {
        // Always true in the constructor, since libLoaded starts out false for every new instance.
        if (!libLoaded)
        {
             boolean result = false;
             try
             {
                 libPath = NativeLibraryLoader.resolveLibraryPath(libName);
                 // A null path from the resolver is treated like a failed load, and the error
                 // message is printed.
                 if (libPath != null)
                 {
                     runtime = Runtime.getRuntime();
                     runtime.load(libPath);
                     result = true;
                 }
                 else
                 {
                     result = false;
                     libLoaded = false;
                 }
             }
             catch (UnsatisfiedLinkError e) 
             {
                 result = false;
                 libLoaded = false;
             }

             if (result)
             {
                 libLoaded = true;
             }
             else
             {
                 System.out.println("Error: unable to load Dpdl embedded language library '" + libName + "'");
                 libLoaded = false;
             }
        }
    }

    
    /** Native initialization of the custom library.
     */
    
    public native int DPDLEXT_init();

    /** Native execution of code in the custom library.<br>
     *   It returns an int. 
     * @param code the native code string to be executed 
     * @param args array of arguments
     * @param execMode execution param
     */

    public native int DPDLEXT_execCustom(String code, String[] args, int execMode);


    /** Native execution of code in the custom library.<br>
      *  It returns a byte array. 
      * @param code the native code string to be executed 
      * @param args array of arguments
      * @param path the path passed to the native library
      * @param execMode execution param
      */

    public native byte[] DPDLEXT_execCustomBuf(String code, String[] args, String path, int execMode);     


    /** Checks if the underline native library was loaded in memory, trying
    * to load it again if not
    */     
    
    public boolean isLibLoaded()
    {
        try
        {
            // Retries the load on each call until it succeeds; a null libPath means no retry is
            // possible.
            if (!libLoaded && libPath != null)
            {
                runtime = Runtime.getRuntime();
                runtime.load(libPath);
                libLoaded = true;
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            libLoaded = false;
        }

        return libLoaded;
    }

    /** Executes a custom embedded library implemented in any language, as long as it can be interfaced through a JNI.<br>
      * It returns an int, -1 on error or if the library is not loaded. 
      * @param code the native code string to be executed 
      * @param args array of arguments
      */


    public synchronized int execCodeC(String code, String[] args)
    {
        int result = -1;
        try
        {
            if (libLoaded == false)
            {
                return result;
            }

            result = DPDLEXT_execCustom(code, args, execMode); 

        }
        catch (Exception e)
        {
            result = -1;
        }

        return result;
    }

    /** Executes a custom embedded library implemented in any language, as long as it can be interfaced through a JNI.<br>
      *  It returns a byte array. 
      * @param code the native code string to be executed 
      * @param args array of arguments
      */


    public synchronized byte[] execCodeCBuf(String code, String[] args, String path)
    {
        byte[] result;

        try
        {
            if (libLoaded)
            {
                result = DPDLEXT_execCustomBuf(code, args, path, execMode); 
            }
            else { result = "N/A".getBytes();}
        }
        catch(Exception e)
        {
           // On exception the caller gets the bytes of "error", while an unloaded library gives
           // "N/A"; callers tell them apart by content.
           result = new String(errorBytes).getBytes();
        }

        return result;
    }

}
