package dpdl.dpdlDpdlEngine.scripting;

/**
 * Expression node with left, right and next links.
 */
final class ExprNode {
    public static int TYPE_EMPTY = 0;
    public static int TYPE_VALUE = 1;

    public int nodeType;
    public Object value;
    public ExprNode left;
    public ExprNode right;
    public ExprNode next;

    /**
     * Shows only type and value; the linked nodes are not printed.
     */
    public final String toString() {
        return new String("*type: " + nodeType + " *value:" + value);
    }
}
