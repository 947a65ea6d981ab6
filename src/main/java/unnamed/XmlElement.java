package unnamed;

import java.util.Vector;

/**
 * An element: its name, prefix, namespace declarations and attributes.
 */
public final class XmlElement extends XmlNode {

    private Vector declarations = new Vector();

    XmlElement(org.w3c.dom.Element element) {
        super(element);
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            org.w3c.dom.Node a = attributes.item(i);
            if (a.getNodeName().equals("xmlns") || a.getNodeName().startsWith("xmlns:"))
                declarations.addElement(a);
        }
    }

    public String getPrefix() {
        return node.getPrefix() != null ? node.getPrefix() : "";
    }

    public NamespaceTable getNamespaces() {
        return new NamespaceTable(node);
    }

    public int namespaceCount() {
        return declarations.size();
    }

    /**
     * Returns the prefix the i-th namespace declaration of this element binds, "" for the default
     * namespace.
     */
    public String namespacePrefix(int i) {
        org.w3c.dom.Node a = (org.w3c.dom.Node) declarations.elementAt(i);
        return a.getNodeName().equals("xmlns") ? "" : a.getLocalName();
    }

    /**
     * The attribute with this qualified or local name, or null.
     */
    public XmlAttribute attribute(String name) {
        org.w3c.dom.Element element = (org.w3c.dom.Element) node;
        org.w3c.dom.Attr a = element.getAttributeNode(name);
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; a == null && i < attributes.getLength(); i++) {
            if (name.equals(attributes.item(i).getLocalName()))
                a = (org.w3c.dom.Attr) attributes.item(i);
        }
        return a != null ? new XmlAttribute(a.getValue()) : null;
    }
}
