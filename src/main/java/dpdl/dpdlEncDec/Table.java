package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlDpdlEngine.DpdlSettings;

public final class Table {
    public Row[] rows;
    int rowCount;
    String[] columnNames;

    private DataStore store;

    public Table(DataStore db, DataChunk chunk){
        // The final row count is chunk.maxStorage. Every row is allocated and pre-filled up front.
        store = db;   rowCount = DpdlSettings.MAX_RESULT_SET;  rowCount = chunk.maxStorage;
        columnNames = chunk.varNames;
        rows = new Row[rowCount];

        for(int n=0; n<rowCount; n++){
            rows[n] = new Row(this, chunk.varTypes, chunk.varCount);
        }
    }
}
