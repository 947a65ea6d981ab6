package unnamed;

/**
 * The namespaces in scope at a node.
 */
public final class NamespaceTable {

    private final org.w3c.dom.Node node;

    NamespaceTable(org.w3c.dom.Node node) {
        this.node = node;
    }

    /**
     * The namespace URI bound to the prefix ("" for the default namespace), or "" when none is.
     */
    public String lookup(String prefix) {
        String uri = node.lookupNamespaceURI(prefix.equals("") ? null : prefix);
        return uri != null ? uri : "";
    }
}
