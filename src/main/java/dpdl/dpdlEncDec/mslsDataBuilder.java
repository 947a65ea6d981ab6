package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ByteSequence;
import dpdl.dpdlDpdlEngine.ByteWrapper;
import dpdl.dpdlDpdlEngine.DpdlInterface;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.EngineState;
import dpdl.dpdlDpdlEngine.NamedType;
import dpdl.dpdlDpdlEngine.ScriptEntry;
import dpdl.dpdlDpdlEngine.Type;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds one VarTable of index arrays per script entry, built once in the constructor. loadRows
 * turns a stored table's rows into the DataObj records of records.
 */
public class mslsDataBuilder extends DpdlSettings{

    public String flag = "ORIGINAL";
    private DataStore store;
    private ScriptEntry[] entries;

    private DpdlInterface iface;


    public int data_length = 0;
    public VarTable[] varTables;

    private DataLayout layout;

    public DataObj[] records;

    private int currentIndex = 0;

    private Vector rows;

    public mslsDataBuilder(DataStore store, ScriptEntry[] ents, DpdlInterface setup){
        this.store = store;   entries = ents;  iface = setup;
        rows = new Vector();     data_length = store.dataLength;

        int entryCount = iface.getEntryCount();
        varTables = new VarTable[entryCount];
        // Room for MAX_RESULT_SET records per entry. For example, 3 entries with a limit of 20
        // give 60 slots.
        records = new DataObj[entryCount * MAX_RESULT_SET];

        // The loop runs to entryCount, so entries must hold at least that many.
        for(int dEx = 0; dEx < entryCount; dEx++){
            varTables[dEx] = new VarTable(entries[dEx].getName(), entries[dEx].newMemberValues(), entries[dEx].getVariables(),  entries[dEx].getMembers(), entries[dEx].getMemberNames(), entries[dEx].firstMember, entries[dEx].getBindings(), dEx, entries[dEx].getVarNames(), entries[dEx].findMatchingIndices());

            VarTable tb = varTables[dEx];
            // handlers follows nameIndex while nameIndexes and keyIndexes follow indexByName. mode
            // caps the loop below, so indexByName must hold at least as many names as nameIndex.
            tb.handlers = new NamedType[tb.nameIndex.size()];
            tb.nameIndexes = new int[tb.indexByName.size()];       tb.keyIndexes = new int[tb.indexByName.size()];
            tb.flags = new int[2]; tb.mode = tb.handlers.length;
            // Slot i of handlers, nameIndexes and keyIndexes refers to the i-th name returned by
            // nameIndex.keys().
            Enumeration e =  tb.nameIndex.keys();     int n = 0;
            while( e.hasMoreElements() ){
                NamedType cell = (NamedType)tb.nameIndex.get(e.nextElement());
                tb.handlers[n] = cell;
                n++;
            }

            // If no handler matches tb.handler, flags stays {0,0}. If several match, the last one
            // wins.
            for(int i=0; i<tb.mode; i++){
                tb.nameIndexes[i] = tb.indexOfName(tb.handlers[i].getName());
                tb.keyIndexes[i] = tb.indexOfKey(tb.handlers[i].getName());
                if( tb.handlers[i].getName().equals(tb.handler.getName()) ){
                    tb.flags[0] = tb.indexOfName(tb.handlers[i].getName());
                    tb.flags[1] = tb.indexOfKey(tb.handlers[i].getName());
                }
            }
        }
    }

    /**
     * Only rows is set here, so methods that use store, iface or varTables need the other constructor.
     */
    public mslsDataBuilder(){
        rows = new Vector();
    }


    public final int getRowCount(String col){
        return store.tables[store.properties.indexOfName(col)].rowCount;
    }

    public final void setRowCount(String col, int n){
        store.tables[store.properties.indexOfName(col)].rowCount = n;
    }

    /**
     * Resets the cursor and rows, copies every row of the table named key, then rebuilds records
     * from index 0.
     */
    public final void loadRows(String key, String td){
        currentIndex = 0;      rows = null;

        if(td != null){
            int table = store.properties.indexOfName(key);
            Vector vec = new Vector(); new Type();
            // If the name at the resolved index differs from key, no rows are copied and
            // data_length becomes 0. The layout is still rebuilt.
            if( store.properties.dataNames[table].equals(key) ) {
                int rowCount = store.tables[table].rowCount;
                for(int i=0; i<rowCount; i++){
                    Vector row = new Vector();
                    for(int j=0; j<store.properties.entries[table].varCount; j++){
                        // A column whose type matches none of the six checks is not added. Later
                        // columns then sit one position further left, which changes what columns[]
                        // selects.
                        if( Type.isInt(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Integer)store.tables[table].rows[i].values[j] );
                        }else if( Type.isString(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (String)store.tables[table].rows[i].values[j] );
                        }else if( Type.isChar(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Character)store.tables[table].rows[i].values[j] );
                        }else if( Type.isLong(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Long)store.tables[table].rows[i].values[j] );
                        }else if( Type.isByte(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (ByteWrapper)store.tables[table].rows[i].values[j] );
                        }else if( Type.isImage(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (ByteSequence)store.tables[table].rows[i].values[j] );
                        }
                    }
                    vec.addElement( row );
                }
            }
            rows = vec;
        }else{
            int table = store.properties.indexOfName(key);
            Vector vec = new Vector(); new Type();
            if( store.properties.dataNames[table].equals(key) ) {
                int rowCount = store.tables[table].rowCount;
                for(int i=0; i<rowCount; i++){
                    Vector row = new Vector();
                    for(int j=0; j<store.properties.entries[table].varCount; j++){
                        if( Type.isInt(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Integer)store.tables[table].rows[i].values[j] );
                        }else if( Type.isString(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (String)store.tables[table].rows[i].values[j] );
                        }else if( Type.isChar(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Character)store.tables[table].rows[i].values[j] );
                        }else if( Type.isLong(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (Long)store.tables[table].rows[i].values[j] );
                        }else if( Type.isByte(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (ByteWrapper)store.tables[table].rows[i].values[j] );
                        }else if( Type.isImage(store.properties.entries[table].varTypes[j].type_) ){
                            row.addElement( (ByteSequence)store.tables[table].rows[i].values[j] );
                        }
                    }
                    vec.addElement( row );
                }
            }
            rows = vec;
        }  data_length = rows.size();

        // The entry index comes from iface, separately from the store's table index. flags holds
        // the positions recorded for the entry's handler in the constructor.
        int entry = iface.indexOfEntry(key); int firstInstance = varTables[entry].flags[0];
        int lastInstance = varTables[entry].flags[1];

        layout = new DataLayout(varTables[entry].values, varTables[entry].keys, varTables[entry].varNames, varTables[entry].keyIndexes, varTables[entry].nameIndexes, firstInstance, lastInstance);

        for(int L=0; L<data_length; L++){
            Vector vec = (Vector)rows.elementAt(L);
            int jLimit = varTables[entry].mode;
            for(int j=0; j<jLimit; j++){
                // Copies row column columns[j] into layout slot slots[j]. The layout is shared
                // across rows, so slots that are not written keep the previous row's value.
                layout.values[layout.slots[j]] = vec.elementAt(layout.columns[j]);
            }

            // Each record gets its own copy. Without it, every DataObj would share layout.values
            // and show the last row.
            Object[] v = new Object[layout.values.length];
            for(int x=0; x<layout.values.length; x++)
                v[x] = layout.values[x];
            // Record L goes to records[L], so each call overwrites earlier records from slot 0.
            // data_length must stay below records.length.
            records[L] = new DataObj(v, layout.names);
            records[L].setRecordIndex(L);
        }
    }

    public final String[] getColumnNames(String tableName){
        return store.getColumnNames(tableName);
    }

    /**
     * Falls back to entries[0] when no class name matches. An empty entries array throws.
     */
    public final EngineState getEngineState(String key){
        int ei = 0;
        for(int i=0; i < entries.length; i++)
            if( entries[i].getClassName().equals(key) ){
                ei = i; break;
            }
        return entries[ei].state;
    }


}
