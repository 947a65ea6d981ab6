package unnamed;

import java.util.Vector;

/**
 * A DOM node with its children in document order: an XmlElement for an element, the text for any
 * other kind (see XmlSupport).
 */
public class XmlNode {

    org.w3c.dom.Node node;
    private Vector children = new Vector();
    private Vector kinds = new Vector();

    XmlNode(org.w3c.dom.Node node) {
        this.node = node;
        if (node != null) readChildren();
    }

    final void readChildren() {
        children.removeAllElements();
        kinds.removeAllElements();
        for (org.w3c.dom.Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                    add(new XmlElement((org.w3c.dom.Element) n), XmlSupport.ELEMENT);
                    break;
                case org.w3c.dom.Node.TEXT_NODE:
                case org.w3c.dom.Node.CDATA_SECTION_NODE:
                    add(n.getNodeValue(), n.getNodeValue().trim().length() == 0 ? XmlSupport.WHITESPACE : XmlSupport.TEXT);
                    break;
                case org.w3c.dom.Node.COMMENT_NODE:
                    add(n.getNodeValue(), XmlSupport.COMMENT);
                    break;
                case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
                    add(n.getNodeName(), XmlSupport.DOCTYPE);
                    break;
                case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
                    add(n.getNodeName() + " " + n.getNodeValue(), XmlSupport.PROCESSING_INSTRUCTION);
                    break;
            }
        }
    }

    private void add(Object child, int kind) {
        children.addElement(child);
        kinds.addElement(new Integer(kind));
    }

    public int childCount() {
        return children.size();
    }

    public int typeOf(int i) {
        return ((Integer) kinds.elementAt(i)).intValue();
    }

    public Object childAt(int i) {
        return children.elementAt(i);
    }

    public String textAt(int i) {
        Object child = children.elementAt(i);
        return (child instanceof XmlNode) ? ((XmlNode) child).textValue() : (String) child;
    }

    public String getName() {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    public String textValue() {
        return node.getTextContent();
    }
}
