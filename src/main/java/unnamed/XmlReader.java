package unnamed;

import java.io.Reader;

/**
 * The source of an XmlDocument.
 */
public final class XmlReader {

    final Reader in;

    public XmlReader(Reader in) {
        this.in = in;
    }
}
