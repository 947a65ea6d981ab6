package dpdl.dpdlLibs.json;

/**
 * JSON string node, held without its quotes. Its kind is 2.
 */
public final class JsonString implements JsonValue {
    public String value;

    public JsonString(String value) {
        this.value = value;
    }

    @Override
    public final int getKind() {
        return 2;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
