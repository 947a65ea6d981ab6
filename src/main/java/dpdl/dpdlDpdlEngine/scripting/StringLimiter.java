/*
 * Caps text at 500 characters followed by a marker.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class StringLimiter {

	private static byte[] truncationMarkerBytes = { 46, 46, 46, 109, 97, 120, 32, 108, 105, 109, 105, 116, 32, 101, 120, 99, 101, 101, 100, 101, 100 }; // "...max limit exceeded"
	private static String truncationMarker = new String ( truncationMarkerBytes );
	public static String truncate ( String value ) {
		// Text of exactly 500 characters is returned unchanged, while 600 characters become the
		// first 500 followed by truncationMarker; null input throws.
		if ( value.length () > 500 ) { 
			value = value.substring ( 0, 500 ) + truncationMarker;
		}
		return value;
	}

}
