package unnamed;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * An XML document parsed with the JDK's DOM parser. External DTDs are not loaded.
 */
public final class XmlDocument extends XmlNode {

    public XmlDocument() {
        super(null);
    }

    public void parse(XmlReader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setCoalescing(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Errors are thrown to the caller instead of being printed to stderr.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        node = builder.parse(new InputSource(reader.in));
        readChildren();
    }

    public void normalize() {
        node.normalize();
        readChildren();
    }
}
