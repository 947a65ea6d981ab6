package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public final class XmlTextExtractor {
    private StringBuffer buffer = null;
    private Vector results = new Vector(10);
    /**
     * Parses the document and returns the text of all nodes matching
     * the location path, each followed by a semicolon.
     * @param in reader of the document, closed when done
     * @param location location path to evaluate
     */

    public final String evaluate (InputStreamReader in, String location) {

        // The buffer and the results are reset on each call, so getCount and getResult describe
        // only the latest evaluation.
        buffer = new StringBuffer();
        results = new Vector(10);

        try {
            //Initialize parser.
            XmlReader reader = new XmlReader (in);
            XmlDocument document = new XmlDocument();
            document.parse (reader);
            // The document is normalized before the path runs, so the selection sees the
            // normalized child list.
            document.normalize();
            LocationPath path = new LocationPath (document, location);

            //Collect all matching results.
            for (Enumeration nodes = path.nodes.elements();
            nodes.hasMoreElements(); ) {
                Object node = nodes.nextElement();
                // Matches that are not elements, such as text and attribute values, are emitted as
                // text.
                if (node instanceof XmlElement)
                    emitNode (node, XmlSupport.ELEMENT);
                else
                    emitNode (node, XmlSupport.TEXT);
            }
            return buffer.toString();

        }
        catch (Exception e) {
            DpdlLogger.log ("***Exception Occurred***");
            DpdlLogger.log (e.getMessage());
            return "Error";
        }
        finally {
        //Cleanup
            try {
                in.close();
            }
            catch (IOException ie) {
                DpdlLogger.log ("***Exception Occurred***");
                DpdlLogger.log (ie.getMessage());
            }
        }
    }

    /**
     * ELEMENT recurses into an element's children, so only its text reaches the output. COMMENT,
     * DOCTYPE and PROCESSING_INSTRUCTION produce nothing, and WHITESPACE adds a bare newline.
     */
    private void emitNode (Object node, int type) {
        switch (type) {
            case XmlSupport.ELEMENT:
                XmlElement element = (XmlElement)node;
                String prefix = element.getPrefix();
                int ndecls = element.namespaceCount();
                int nkids = element.childCount();
                String nsstr = "";
                if (! prefix.equals("")) {
                    String uri = element.getNamespaces().lookup(prefix);
                    if (! uri.equals("")) nsstr = uri + ":";
                }
                // Reads the prefixes the element declares before its children are emitted; they are
                // not used.
                for (int i = 0; i < ndecls; i++) element.namespacePrefix (i);
                for (int i = 0; i < nkids; i++)
                    emitNode (element.childAt(i),element.typeOf(i));
                break;
            case XmlSupport.TEXT:
                String text = (String)node;
                results.addElement(text);
                // Each text entry is stored in results and also appended followed by ";", so "a"
                // and "b" give "a;b;".
                appendEntry(text);
                break;
            case XmlSupport.WHITESPACE:
                // This newline goes only into the buffer, not into results, so getCount counts
                // text entries only.
                appendText ("\n");
                break;
            case XmlSupport.COMMENT: {
                //Nothing is emitted for this type
                break;
            }
            case XmlSupport.DOCTYPE: {
                //Nothing is emitted for this type
                break;
            }
            case XmlSupport.PROCESSING_INSTRUCTION: {
                //Nothing is emitted for this type
                break;
            }
            default:
                DpdlLogger.log ("unknown node type: " + type);
                break;

        }
    }

    private void appendText (String text) {
        buffer.append(text);
    }

    private void appendEntry(String s)
    {
        buffer.append(s + ";");
    }

    public final int getCount()
    {
        return results.size();
    }

    public final String getResult (int index)
    {
        // The index must be below getCount(), or elementAt throws.
        return (String)results.elementAt (index);
    }
}
