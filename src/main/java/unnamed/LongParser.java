/*
 * Parses decimal or 0x-hex text as a long, throwing NumberFormatException when out of range.
 */
package unnamed;

public final class LongParser {
	public static long parseLong (String text) {
		return RangeParser.parseBounded (text, Long.MIN_VALUE, Long.MAX_VALUE);
	}
}
