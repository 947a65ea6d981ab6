package unnamed;

final class AttributeValue {
    private String text;
    private String attributeName;
    private VectorFilter context;

    /*
     * This structure is used to either pick up a constant value
     * or read the value of an attribute - when evaluated in the
     * correct context
     */

    AttributeValue (VectorFilter context, String text) {
        this.context = context;
        this.text = null;
        this.attributeName = null;
        this.text = text;
        // A leading "@" marks an attribute reference. The name is the text after it, so "@id"
        // reads attribute "id".
        if (text.startsWith ("@"))
            this.attributeName = new String (text.toCharArray(), 1, text.length() - 1);
    }

    /**
     * Constants ignore the candidate. An attribute reference yields "" for non-elements and for
     * missing attributes, never null.
     */
    public final String evaluate (Object candidate) {
        if (this.attributeName == null)
            return this.text;

        if (! (candidate instanceof XmlElement))
            return "";

        XmlAttribute attribute = ((XmlElement) candidate).attribute(this.attributeName);
        if (attribute != null)
            return attribute.value();
        return "";
    }

}
