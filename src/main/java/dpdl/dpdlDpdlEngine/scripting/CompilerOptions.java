/*
 * Holds constant strings, each built once at class initialization from a byte array with the
 * platform default charset. Only the native library name is public; the link option prefix,
 * include option prefix and include keyword are protected and so visible within this package.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class CompilerOptions {

	private static byte[] nativeLibraryNameBytes = { 108, 105, 98, 116, 99, 99, 49, 46, 97 }; // "libtcc1.a"
	public static final String nativeLibraryName = new String ( nativeLibraryNameBytes );

	private static byte[] linkOptionBytes = { 100, 112, 100, 108, 58, 45, 76 }; // "dpdl:-L"
	protected static final String linkOptionPrefix = new String ( linkOptionBytes );

	private static byte[] includeOptionBytes = { 100, 112, 100, 108, 58, 45, 73 }; // "dpdl:-I"
	protected static final String includeOptionPrefix = new String ( includeOptionBytes );

	private static byte[] includeKeywordBytes = { 105, 110, 99, 108, 117, 100, 101 }; // "include"
	protected static final String includeKeyword = new String ( includeKeywordBytes );

}
