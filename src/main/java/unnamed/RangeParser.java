package unnamed;

public final class RangeParser {
	//Values above max but below the unsigned range wrap into negatives, like a two's complement cast
	static long parseBounded (String text, long min, long max) {
		// Leading and trailing whitespace is ignored, so " 12 " parses the same as "12".
		String trimmed = text.trim ();
		long parsed;
		// Only a lowercase "0x" prefix selects hex. A malformed number makes Long.parseLong throw
		// NumberFormatException.
		if (trimmed.startsWith ("0x")) parsed = Long.parseLong (trimmed.substring (2), 16);
		else parsed = Long.parseLong (trimmed);
		// Example with max 127: "0xFF" parses to 255, which is below 256, so the result is 255 -
		// 256 = -1.
		long value =
			parsed > max && parsed < 2 * max + 2 ?
			parsed - 2 * max - 2 : parsed;
		// Anything still outside [min, max] after wrapping is rejected with the caller's text.
		if (value > max || value < min) throw new NumberFormatException (text);
		return value;
	}
}
