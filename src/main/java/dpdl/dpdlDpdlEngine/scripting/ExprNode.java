package dpdl.dpdlDpdlEngine.scripting;

/**
 * Expression node with left, right and parent links.
 */
final class ExprNode {
    public static int OPERATOR = 0;
    public static int VALUE = 1;

    public int kind;
    public Object value;
    public ExprNode left;
    public ExprNode right;
    public ExprNode parent;

    /**
     * Shows only type and value; the linked nodes are not printed.
     */
    public final String toString() {
        return new String("*type: " + kind + " *value:" + value);
    }
}
