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
 * turns a stored table's rows into DataObj records in DATA__.
 */
public class mslsDataBuilder2 extends DpdlSettings{

    public String flag = "ORIGINAL";
    private DataStore store;
    private ScriptEntry[] entries;

    private DpdlInterface iface;


    public int data_length = 0;
    public VarTable[] DATA;

    private DataLayout layout;

    public DataObj[] DATA__;

    private int currentIndex = 0;

    private Vector rows;

    public mslsDataBuilder2(DataStore store, ScriptEntry[] ents, DpdlInterface setup){
        this.store = store;   entries = ents;  iface = setup;
        rows = new Vector();     data_length = store.dataLength;

        int entryCount = iface.getEntryCount();
        DATA = new VarTable[entryCount];
        // Room for MAX_RESULT_SET records per entry. For example, 3 entries with a limit of 20
        // give 60 slots.
        DATA__ = new DataObj[entryCount * MAX_RESULT_SET];

        // The bound comes from loadExtensions(), not entryCount, so it must not exceed entryCount
        // or entries.length.
        for(int dEx = 0; dEx < iface.loadExtensions(); dEx++){
            DATA[dEx] = new VarTable(entries[dEx].getName(), entries[dEx].newMemberValues(), entries[dEx].getVariables(),  entries[dEx].getMembers(), entries[dEx].getMemberNames(), entries[dEx].firstMember, entries[dEx].getBindings(), dEx, entries[dEx].getVarNames(), entries[dEx].findMatchingIndices());

            VarTable tb = DATA[dEx];
            // handlers follows nameIndex while starts and ends follow indexByName. mode caps the
            // loop below, so indexByName must hold at least as many names as nameIndex.
            tb.handlers = new NamedType[tb.nameIndex.size()];
            tb.starts = new int[tb.indexByName.size()];       tb.ends = new int[tb.indexByName.size()];
            tb.flags = new int[2]; tb.mode = tb.handlers.length;
            // Slot i of handlers, starts and ends refers to the i-th name returned by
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
                tb.starts[i] = tb.indexOfName(tb.handlers[i].getName());
                tb.ends[i] = tb.indexOfKey(tb.handlers[i].getName());
                if( tb.handlers[i].getName().equals(tb.handler.getName()) ){
                    tb.flags[0] = tb.indexOfName(tb.handlers[i].getName());
                    tb.flags[1] = tb.indexOfKey(tb.handlers[i].getName());
                }
            }
        }
    }

    /**
     * Only rows is set here, so methods that use store, iface or DATA need the other constructor.
     */
    public mslsDataBuilder2(){
        rows = new Vector();
    }


    public final int getRowCount(String col){
        return store.tables[store.properties.indexOfName(col)].rowCount;
    }

    public final void setRowCount(String col, int n){
        store.tables[store.properties.indexOfName(col)].rowCount = n;
    }

    /**
     * Resets the cursor and rows, copies every row of the table named key, then rebuilds DATA__
     * from index 0.
     */
    public final void loadRows(String key, String td){
        currentIndex = 0;      rows = null;

        if(td != null){
            int table_ = store.properties.indexOfName(key);
            Vector vec = new Vector(); new Type();
            // If the name at the resolved index differs from key, no rows are copied and
            // data_length becomes 0. The layout is still rebuilt.
            if( store.properties.dataNames[table_].equals(key) ) {
                int k_ = store.tables[table_].rowCount;
                for(int i=0; i<k_; i++){
                    Vector row = new Vector();   NamedType t1 = store.properties.entries[table_].keyField;
                    for(int j=0; j<store.properties.entries[table_].varCount; j++){
                        // A column whose type matches none of the six checks is not added. Later
                        // columns then sit one position further left, which changes what ends[]
                        // selects.
                        if( Type.isInt(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Integer)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isString(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (String)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isChar(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Character)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isLong(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Long)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isByte(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (ByteWrapper)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isImage(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (ByteSequence)store.tables[table_].rows[i].values[j] );
                        }
                    }
                    vec.addElement( row );
                }
            }
            rows = vec;
        }else{
            int table_ = store.properties.indexOfName(key);
            Vector vec = new Vector(); new Type();
            if( store.properties.dataNames[table_].equals(key) ) {
                int k_ = store.tables[table_].rowCount;
                for(int i=0; i<k_; i++){
                    Vector row = new Vector();
                    for(int j=0; j<store.properties.entries[table_].varCount; j++){
                        if( Type.isInt(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Integer)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isString(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (String)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isChar(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Character)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isLong(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (Long)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isByte(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (ByteWrapper)store.tables[table_].rows[i].values[j] );
                        }else if( Type.isImage(store.properties.entries[table_].varTypes[j].type_) ){
                            row.addElement( (ByteSequence)store.tables[table_].rows[i].values[j] );
                        }
                    }
                    vec.addElement( row );
                }
            }
            rows = vec;
        }  data_length = rows.size();

        // The entry index comes from iface, separately from the store's table index. flags holds
        // the positions recorded for the entry's handler in the constructor.
        int _entry = iface.indexOfEntry(key); int firstInstance = DATA[_entry].flags[0];
        int lastInstance = DATA[_entry].flags[1];

        layout = new DataLayout(DATA[_entry].values, DATA[_entry].keys, DATA[_entry].varNames, DATA[_entry].ends, DATA[_entry].starts, firstInstance, lastInstance);

        for(int L=0; L<data_length; L++){
            Vector vec = (Vector)rows.elementAt(L);
            int _ntry = _entry;     Vector rec = vec;   int nc = L;   mslsDataBuilder2 lcb = this;
            DataLayout _lo = layout;    int jLimit = lcb.DATA[_ntry].mode; Vector vv = rec;
            DataLayout _o = _lo;
            for(int j=0; j<jLimit; j++){
                // Copies row column ends[j] into layout slot starts[j]. The layout is shared
                // across rows, so slots that are not written keep the previous row's value.
                _o.values[_o.starts[j]] = vv.elementAt(_o.ends[j]);
                if(_o.ends[j]==_o.count){
                    Object o = _o.values[_o.starts[j]];
                }
            }

            // Each record gets its own copy. Without it, every DataObj would share layout.values
            // and show the last row.
            Object[] v = new Object[_o.values.length];
            for(int x=0; x<_o.values.length; x++)
                v[x] = _o.values[x];
            // Record L goes to DATA__[L], so each call overwrites earlier records from slot 0.
            // data_length must stay below DATA__.length.
            lcb.DATA__[nc] = new DataObj(v, lcb.layout.names);
            lcb.DATA__[nc].setTest(nc);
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
