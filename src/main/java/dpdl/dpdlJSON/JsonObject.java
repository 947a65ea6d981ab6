/*
 * Holds a parsed JSON object as a raw HashMap that the parser fills directly, read through getters
 * that cast to the asked type.
 */
package dpdl.dpdlJSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import java.util.StringJoiner;

public final class JsonObject {

	public final Object get(String key) { 
		return this.entries.get(key); 
	}

	public final Number getNum(String key) { 
		return (Number) this.entries.get(key); 
	}

	public final int getInt(String key) { 
		// A missing key or null value throws NullPointerException here; getBool instead returns
		// null.
		return ((Number) this.entries.get(key)).intValue(); 
	}

	public final String getString(String key) { 
		return (String) this.entries.get(key); 
	}

	public final JsonArray getArr(String key) { 
		return (JsonArray) this.entries.get(key); 
	}

	public final JsonObject getObj(String key) { 
		return (JsonObject) this.entries.get(key); 
	}

	public final Boolean getBool(String key) { 
		return ((Boolean) this.entries.get(key)); 
	}

	public final int size() { 
		return this.entries.size(); 
	}

	public final String toString() {

		if (this.entries.isEmpty()) {
			return "{}";
		}

		StringJoiner joiner = new StringJoiner(", ", "{", "}");
		@SuppressWarnings("unchecked")
		Set<String> keySet = this.entries.keySet();

		// Entries print in HashMap iteration order, not in the order of the source text.
		for (String key : keySet) {

			Object value = this.entries.get(key);

			// Only character values are quoted; a null value prints as the word null.
			if (value instanceof CharSequence) {
				joiner.add("\"" + key + "\":\"" + value.toString() + "\"");
			}
			else {
				joiner.add("\"" + key + "\":" + value);
			}
		}
		return joiner.toString();
	}

	JsonObject() {
		this.entries = new HashMap();
	}

	private JsonObject(Map entries) { 
		this.entries = entries; 
	}

	final Map entries;

	/**
	 * Shared by every empty object; backed by an immutable map.
	 */
	static final JsonObject EMPTY = new JsonObject(Collections.emptyMap());
}
