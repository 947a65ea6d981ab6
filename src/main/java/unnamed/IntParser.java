package unnamed;

public final class IntParser {
	public static int parseInt (String text) {
		// The bounds are the int range, so the narrowing cast keeps the value unchanged.
		return ((int) RangeParser.parseBounded (text, -2147483648L, 2147483647L));
	}
}
