/*
 * Parses decimal or 0x-hex text as a byte; "0xFF" wraps to -1.
 */
package unnamed;

public final class ByteParser {
	public static byte parseByte (String text) {
		return ((byte) RangeParser.parseBounded (text, Byte.MIN_VALUE, Byte.MAX_VALUE));
	}
}
