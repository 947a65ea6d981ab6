/*
 * Builds one Table per entry of properties in the constructor and looks up row counts and column
 * names by table index or by name. tables is sized for the maximum number of structures, and slots
 * from entryCount on stay null.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.mslsDataProperties;
import dpdl.dpdlLogging.DpdlLogger;

public final class DataStore extends DpdlEngineBase {
    mslsDataProperties properties; static Counters stats;
    public Table[] tables; private int tableCount = 0;
    private boolean loaded = false; public int dataLength = 0;

    private int maxRows = 20;

    public DataStore(mslsDataProperties structure){
        properties = structure;

        // stats is static, so each new DataStore replaces the Counters that all instances see.
        stats = new Counters(this);
        RowCursor c = new RowCursor(this, this);

        tables = new Table[DpdlSettings.MAX_DATA_STRUCTURES];
        for(int i=0; i < properties.entryCount; i++){
            tables[i] = new Table(this, properties.entries[i]);

            tableCount++;
        }
    }

    public final int getRowCount(int table){
        return ((tables[table])).rowCount;
    }

    final String[] getColumnNames(String tableName){
        int table = properties.indexOfName(tableName);
        DpdlLogger.log("off: "+table);
        return tables[table].columnNames;
    }
 }
