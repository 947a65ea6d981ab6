package dpdl.dpdlEncDec;

/*
 * Container for variable names list within a schema.
 */
public final class NameList {
    // Array of variable names for this schema
    String[] names;
    
    /*
     * Constructor stores the names array.
     */
    public NameList(String[] varNames) {
        // Keeps the caller's array itself, so later changes to it show here.
        this.names = varNames;
    }
}
