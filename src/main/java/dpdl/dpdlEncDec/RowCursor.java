/*
 * Holds two DataStore references and a padLength-long row index array, with atEnd starting false.
 */
package dpdl.dpdlEncDec;

public final class RowCursor {
    private DataStore store;
    private boolean atEnd;    private int[] rowIndexes; private DataStore owner;
    public RowCursor(DataStore owner, DataStore store){
        this.owner = owner;
        atEnd = false;
        this.store = store;
        rowIndexes = new int[DataStore.padLength];
    }
}
