/*
 * Holds a parsed JSON array in parse order; the parser fills items directly, and callers read it
 * through typed getters that cast, so asking for the wrong type throws ClassCastException.
 */
package dpdl.dpdlJSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import java.util.StringJoiner;

public final class JsonArray implements Iterable<Object> {

	public final int getInt(int index) { 
		// A null item throws NullPointerException here and in getBool, which unboxes.
		return ((Number) this.items.get(index)).intValue(); 
	}

	public final JsonArray getArr(int index) { 
		return (JsonArray) this.items.get(index); 
	}

	public final JsonObject getObj(int index) { 
		return (JsonObject) this.items.get(index); 
	}

	public final Number getNum(int index) { 
		return (Number) this.items.get(index); 
	}

	public final String getString(int index) { 
		return (String) this.items.get(index); 
	};

	public final boolean getBool(int index) { 
		return ((Boolean) this.items.get(index)); 
	};

	public final Object get(int index) { 
		return this.items.get(index); 
	}

	public final int size() { 
		return this.items.size(); 
	}

	public final void forEach(Consumer<? super Object> consumer) { 
		this.items.forEach(consumer); 
	}

	public final Iterator<Object> iterator() { 
		return this.items.iterator(); 
	}

	public final String toString() {

		if (this.items.isEmpty()) {
			return "[]";
		}

		// Nested arrays and objects print through their own toString; strings get quotes added
		// around their text as it stands.
		StringJoiner joiner = new StringJoiner(", ", "[", "]");

		for (Object item : this.items) {

			if (item instanceof String) {
				joiner.add("\"" + item + "\"");
			}
			else {
				// A JSON null item prints as the word null.
				joiner.add(String.valueOf(item));
			}
		}
		return joiner.toString();
	}

	JsonArray() {
		this.items = new ArrayList<>();
	}

	private JsonArray(List<Object> items) { 
		this.items = items; 
	}

	final List<Object> items;

	/**
	 * Shared by every empty array; backed by an immutable list.
	 */
	static final JsonArray EMPTY = new JsonArray(Collections.emptyList());
}
