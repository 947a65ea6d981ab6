/*
 * Parses decimal or 0x-hex text as an int; "0xFFFFFFFF" wraps to -1.
 */
package unnamed;

public final class IntParser {
	public static int parseInt (String text) {
		return ((int) RangeParser.parseBounded (text, Integer.MIN_VALUE, Integer.MAX_VALUE));
	}
}
