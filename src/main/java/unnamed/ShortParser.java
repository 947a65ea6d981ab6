package unnamed;

public final class ShortParser {
	public static short parseShort (String text) {
		// The bounds are the short range, so the narrowing cast keeps the value unchanged.
		return ((short) RangeParser.parseBounded (text, -32768L, 32767L));
	}
}
