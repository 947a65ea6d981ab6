package unnamed;

/**
 * The value of an attribute.
 */
public final class XmlAttribute {

    private final String value;

    XmlAttribute(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
