/*
 * Parses one location-path step such as "child::ns:item[2]" into an axis, an optional prefix, a
 * name and a predicate, then maps a list of nodes to what the step selects. The child and
 * descendant axes collect matching element children or text, the attribute axis collects attribute
 * values, and other axes collect nothing. The collected list always passes through a VectorFilter
 * built from the predicate.
 */
package unnamed;

import java.util.Vector;

public final class Step {

    private String axis;
    private String nodeName;
    private String prefix;
    private String predicate;
    private XmlDocument context;

    public Step (String text, XmlDocument document) {
    	String rest = text;
    	int i;
        // Without "::", a leading '@' means the attribute axis and is dropped, so "@id" names
        // "id"; anything else is the child axis.
        if (rest.indexOf ("::") == -1) {
            if (rest.startsWith("@")) {
                this.axis = "attribute";

                int j = rest.length() - 1;

                rest = new String(rest.toCharArray(), 1, j);
            } else {
                this.axis = "child";
            }
        } else if ((i = rest.indexOf ("::")) != -1) {
            // With "::", the text before it is the axis and the text after it is the rest, so
            // "descendant::item" gives axis "descendant" and name "item".
            this.axis = new String(rest.toCharArray(), 0, i);

            int j = rest.length() - i - 2;

            rest = new String(rest.toCharArray(), i + 2, j);
        }
        if ((i = rest.indexOf ("[")) != -1) {
            this.nodeName = new String(rest.toCharArray(), 0, i);

            int j = rest.length() - i - 1;

            rest = new String(rest.toCharArray(), i + 1, j);

            // For "item[2]" the rest is "2]" and the predicate is "2". With no ']', the length is
            // -1 and the String constructor throws.
            j = rest.lastIndexOf(']');

            this.predicate = new String(rest.toCharArray(), 0, j);
        } else {
            this.nodeName = rest;
        }
        // The name splits at its first ':', so "ns:item" gives prefix "ns" and name "item".
        if ((i = this.nodeName.indexOf(":")) != -1) {
            this.prefix = new String(this.nodeName.toCharArray(), 0, i);

            this.nodeName = new String(this.nodeName.toCharArray(), i + 1, this.nodeName.length() - i - 1);
        }
        this.context = document;
    }

    public final Vector select(Vector nodes) {
        Vector selected = new Vector();
        int k = nodes.size();
        if ((this.axis.equals("child")) || (this.axis.equals("descendant"))) {
            for (int j = 0; j < k; j++) {
                XmlNode node = (XmlNode)nodes.elementAt(j);

                int n = node.childCount();
                for (int m = 0; m < n; m++) {
                    // Only element and text children are taken; other child kinds are skipped.
                    if (node.typeOf(m) == XmlSupport.ELEMENT) {
                        XmlNode child = (XmlNode)node.childAt(m);

                        String name = child.getName();

                        String namespace = null;
                        if (this.prefix != null) {
                            String childPrefix = ((XmlElement)child).getPrefix();

                            namespace = ((XmlElement)child).getNamespaces().lookup(childPrefix);
                        }
                        if ((this.nodeName.equals("*")) || (this.nodeName.equals(name)) || (this.nodeName.equals("node()"))) {
                            // The step's prefix text is compared with the URI that the child's own
                            // prefix resolves to, so a prefixed step matches only when that URI
                            // equals the prefix string.
                            if (((this.prefix != null) && (this.prefix.equals(namespace))) || (this.prefix == null))
                                selected.addElement(child);
                        } else if (this.nodeName.equals("text()")) {
                            // For text(), an element child contributes its text value as a String,
                            // not the element.
                            selected.addElement(child.textValue());
                        }
                        // Descendants are searched under every element child, matched or not, and
                        // are appended right after it.
                        if (this.axis.equals("descendant")) {
                            Vector descendants = collectDescendants(child);

                            for (int i1 = 0; i1 < descendants.size(); i1++)
                                selected.addElement(descendants.elementAt(i1));
                        }
                    }
                    else if ((node.typeOf(m) == XmlSupport.TEXT) &&
                        (this.nodeName.equals("text()"))) {
                        selected.addElement(node.textAt(m));
                    }
                }
            }
        }

        // Only element inputs are checked, and attribute values are added as strings; a missing
        // attribute adds nothing.
        if (this.axis.equals("attribute")) {
            for (int i = 0; i < k; i++) {
                XmlNode node = (XmlNode)nodes.elementAt(i);

                if ((node instanceof XmlElement)) {
                    XmlAttribute attribute = ((XmlElement)node).attribute(this.nodeName);

                    if (attribute != null)
                        selected.addElement(attribute.value());
                }
            }
        }
        // With no brackets the predicate is null.
        VectorFilter nodeSet = new VectorFilter(selected, this.predicate);
        return nodeSet.items;
    }

    /**
     * Returns elements below parent named nodeName, or all elements for "*", in document order
     * with each parent before its descendants; prefixes are not checked.
     */
    private Vector collectDescendants(XmlNode parent) {
        Vector found = new Vector();
        int k = parent.childCount();
        for (int m = 0; m < k; m++) {
            if (parent.typeOf(m) == XmlSupport.ELEMENT) {
                XmlNode child = (XmlNode)parent.childAt(m);

                String name = child.getName();

                if ((this.nodeName.equals("*")) || (this.nodeName.equals(name)))
                    found.addElement(child);
                Vector deeper = null;

                XmlNode[] deeperNodes = null;

                deeper = collectDescendants(child);

                deeperNodes = new XmlNode[deeper.size()];

                deeper.copyInto(deeperNodes);

                for (int i = 0; i < deeperNodes.length; i++)
                    found.addElement(deeperNodes[i]);
            }
        }
        return found;
    }
}
