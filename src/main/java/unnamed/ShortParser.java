/*
 * Parses decimal or 0x-hex text as a short; "0x8000" wraps to -32768.
 */
package unnamed;

public final class ShortParser {
	public static short parseShort (String text) {
		return ((short) RangeParser.parseBounded (text, Short.MIN_VALUE, Short.MAX_VALUE));
	}
}
