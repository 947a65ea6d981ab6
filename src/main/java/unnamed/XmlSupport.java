package unnamed;

/**
 * Child kinds of the XML classes, as XmlNode.typeOf reports them.
 */
public final class XmlSupport {

    public static final int COMMENT = 1;
    public static final int DOCTYPE = 2;
    public static final int ELEMENT = 4;
    public static final int PROCESSING_INSTRUCTION = 32;
    public static final int TEXT = 128;
    public static final int WHITESPACE = 256;
}
