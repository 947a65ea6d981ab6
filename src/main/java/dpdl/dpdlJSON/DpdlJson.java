/*
 * Parses JSON text in one recursive pass into JsonObject, JsonArray, String, Boolean, null or a
 * Number sized to its digits. parseValue and parseString share one cursor and leave it on the last
 * character they consumed, so each caller steps past it. Reading past the end becomes an
 * IllegalArgumentException naming the cursor position.
 */
package dpdl.dpdlJSON;

import java.math.BigDecimal;
import java.math.BigInteger;

@SuppressWarnings("unused")
public final class DpdlJson {

	private Object parseValue() {
		char c;
		Object value;

		while (DpdlJson.isWhitespace(this.source.charAt(this.position))) {
			this.position++;
		}
		
		switch (this.source.charAt(this.position)) {

			case '{':
				JsonObject object = null;
				String key = null;

				this.position++;
				// Commas and whitespace fall through to the increment; the last string read before
				// a colon becomes the key for the value after it.
				while ((c = this.source.charAt(this.position)) != '}') {

					if (c == '"') {
						key = this.parseString();
					}
					else if (c == ':') {

						if (object == null) {
							object = new JsonObject();
						}

						this.position++;
						object.entries.put(key, this.parseValue());
					}

					this.position++;
				}
				// Every empty object shares one immutable instance.
				value = object == null ? JsonObject.EMPTY : object; break;

			case '[':
				JsonArray array = null;

				this.position++;
				while ((c = this.source.charAt(this.position)) != ']') {

					// separators and whitespace between items are skipped
					if (c != ',' && !isWhitespace(c)) {

						if (array == null) {
							array = new JsonArray();
						}

						array.items.add(this.parseValue());
					}
					this.position++;
				}
				value = array == null ? JsonArray.EMPTY : array; break;

			case '"':
				value = this.parseString(); break;

			case 't':
				// Lands on the final letter, like the other literals, so the caller's increment
				// moves past the word.
				this.position += 3;
				value = Boolean.TRUE; break;

			case 'f':
				this.position += 4;
				value = Boolean.FALSE; break;

			case 'n': 
				this.position += 3;
				value = null; break;	

			default: {

				// parse number
				int finalPosition, start = this.position;
				boolean isInt = true;

				while (this.position < this.source.length()) {

					c = this.source.charAt(this.position);

					if (isInt && (c == 'e' || c == 'E' || c == '.')) {
						isInt = false;
					}

					if (isWhitespace(c) || 
						c == ',' || 
						c == '}' || 
						c == ']') {
						break;
					}

					this.position++;
				}

				finalPosition = this.position;
				int length = finalPosition - start;

				// Length counts every character, sign included: "-42" gives Integer -42, a
				// ten-digit value gives Long, nineteen or more digits give BigInteger; "1.5e3" has
				// length 5 and gives Double 1500.0.
				if (isInt && length < 10) {

					value = Integer.parseInt(this.source, start, finalPosition, 10); 
				} 
				else if (isInt && length < 19) {

					value = Long.parseLong(this.source, start, finalPosition, 10); 
				} 
				else if (isInt) {

					value = new BigInteger(this.source.substring(start, finalPosition)); 
				}
				else {

					value = length < 15 ? 
						Double.parseDouble(this.source.substring(start, finalPosition)) : 
						new BigDecimal(this.source.substring(start, finalPosition)); 
				}

				// Steps back onto the last digit so the caller's increment lands on the delimiter.
				this.position--; break;
			}
		}
		return value;
	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	private String parseString() {
		this.position++;
		// Takes the text up to the next quote; with none, indexOf gives -1 and substring throws,
		// which parse reports.
		int end = this.source.indexOf('"', this.position);
		String string = this.source.substring(this.position, end);
		this.position = end;
		return string;
	}

	public static Object parse(String json) {
		DpdlJson parser = new DpdlJson(json);
		try {
			return parser.parseValue();
		}
		catch (StringIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Wrong JSON at : " + parser.position);
		}
	}

	public static JsonObject parseObj(String json) { 
		return ((JsonObject) parse(json)); 
	}

	private DpdlJson(String source) {
		this.source = source;
	}

	private final String source;
	private int position;
}
