package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.RecordStore;

/**The RuntimeInfoStore class is an interface to a persistence engine used by the Dpdl Runtime. <br>
*/

public final class RuntimeInfoStore
{
    /**
     * Stays null when opening fails in the constructor; every later call then fails inside its own
     * try block and only logs.
     */
    private RecordStore store = null;
    /**
     * These three fields are overwritten by loadRecords with the values of the last record read.
     */
    private String moduleName = "null";
    private String specName = "null";
    private String chunkName = "null";
    /**
     * Rebuilt by every loadRecords call; listModules and deleteChunk read it right after
     * reloading, so it reflects the store at call time.
     */
    Vector records = null; //holds entries: [ModuleName, SpecName, ChunkName, RecordId ]


/** Constructor. It opens the "DpdlRuntimeInfo" RecordStore, used to
* persist informations.
*/

    public RuntimeInfoStore() 
    { 
        try
        {
            // The second argument asks for the store to be created if it does not exist yet.
            store = (new RecordStore()).open("DpdlRuntimeInfo", true); 
        }
        catch (Exception e)
        {
            DpdlLogger.log("error in reading Runtime Info");
        }

    }

/** Adds a new module record, without chunk, to the RecordStore.
* @param name module name
* @param specName its Dpdl Spec name
*/

    public final void storeModule(String name, String specName)
    {
        // The literal "null" marks a module entry that has no chunk; deleteChunk("null") would
        // therefore match module records too.
        String chunkName = "null";

        try
        {
            ByteArrayOutputStream baous = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baous);
            // Field order module, spec, chunk must match the three readUTF calls in loadRecords.
            dos.writeUTF(name);
            dos.writeUTF(specName);
            dos.writeUTF(chunkName);
            // A writeUTF failure, such as a null name or a string over 65535 encoded bytes, skips
            // this call, so no partial record is stored.
            store.addRecord(baous.toByteArray(), baous.size());
            DpdlLogger.log("Store Dpdl Module: " + name + "   Spec: " + specName + "  Chunk: " + chunkName);
        }
        catch (Exception e)
        { DpdlLogger.log("RuntimeInfo ERROR"); }
    }

/** Adds a new chunk swap record to the RecordStore.
* @param moduleName module name
* @param specName its Dpdl Spec name
* @param chunkName chunk name
*/

    public final void storeChunkSwap(String moduleName, String specName, String chunkName)
    {
        try
        {
            ByteArrayOutputStream baous = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baous);
            dos.writeUTF(moduleName);
            dos.writeUTF(specName);
            dos.writeUTF(chunkName);
            store.addRecord(baous.toByteArray(), baous.size());
            DpdlLogger.log("Store Chunk Swap Runtime info: Dpdl Module: " + moduleName + "   Spec: " + specName + "  Chunk: " + chunkName);
        }
        catch (Exception e)
        {
            DpdlLogger.log("RuntimeInfo ERROR");
        }

    }

/** Load from the RecordStore all stored informations and return them as
* a Vector of string arrays [module, spec, chunk, record id].
*/

    public final Vector loadRecords()
    {
        int RECORD_MODNAME = 0;
        int RECORD_SPECNAME = 1;
        int RECORD_CHUNKNAME = 2;
        int RECORD_RECORDID = 3;

        Vector elements = new Vector();
        // Placeholder row of three "null" strings, with no record id slot, returned when the store
        // is empty or unreadable.
        String result[] = { "null" , "null" , "null" };
        ByteArrayInputStream bais;
        DataInputStream dis;
        int[] recs = null;
        records = new Vector();
        
        try
        {
            recs = store.getRecordIds();
            // An empty store yields a one-element Vector holding the placeholder, never an empty
            // Vector, so callers cannot test for emptiness by size.
            if (recs.length == 0) { elements.addElement(result); return elements; }
            
            // read and add all records
            for (int i = 0; i < recs.length; i++)
            {
                bais = new ByteArrayInputStream(store.getRecord(recs[i]));
                dis = new DataInputStream(bais);
                String[] record = new String[4];
                // Reads must follow the write order module, spec, chunk; a record with fewer
                // fields throws and jumps to the catch.
                record[RECORD_MODNAME] = moduleName = dis.readUTF();
                record[RECORD_SPECNAME] = specName = dis.readUTF();
                record[RECORD_CHUNKNAME] = chunkName = dis.readUTF();
                // The store id is kept as text so deleteChunk can parse it back and delete this
                // exact record.
                record[RECORD_RECORDID] = "" + recs[i];
                elements.addElement(record);
            }
        }
        catch (Exception e)
        { 
            // Any read failure discards the rows already read and returns only the placeholder;
            // records stays empty, not partial.
            elements.addElement(result); 
            return elements;
        }

        // Only a complete read populates records with a copy, so it never contains the
        // three-element placeholder.
        records = new Vector(elements);
        return elements;
    }

/** Returns a list of module names and chunk names, given a module name
* @param filter name of the module, or null for all modules
*/


    public final Vector listModules(String filter)
    {
        int RECORD_MODNAME = 0;
        int RECORD_SPECNAME = 1;
        int RECORD_CHUNKNAME = 2;
        int RECORD_RECORDID = 3;

	Vector result = new Vector();
        // The result of loadRecords is ignored; the loop relies on the records field it refreshes.
        loadRecords();

        for (int i = 0; i < records.size(); i++)
        {
            String[] record = (String[])records.elementAt(i);
            // Each entry is formatted as "module:chunk", for example "m1:null" for a module stored
            // without a chunk.
            if (filter == null || record[RECORD_MODNAME].equals(filter))
                result.addElement(record[RECORD_MODNAME] + ":" + record[RECORD_CHUNKNAME]);
        }
        return result;
    }

/** Deletes the record of a chunk element from the underline RecordStore.
* @param filter name of the chunk to be deleted
*/

    public final boolean deleteChunk(String filter)
    {
        int RECORD_MODNAME = 0;
        int RECORD_SPECNAME = 1;
        int RECORD_CHUNKNAME = 2;
        int RECORD_RECORDID = 3;

        loadRecords();

        for (int i = 0; i < records.size(); i++)
        {
            String[] record = (String[])records.elementAt(i);
            // Matches on chunk name only, across all modules; only the first matching record is
            // deleted.
            if (record[RECORD_CHUNKNAME].equals(filter))
            {
                int recordId = -1;
                try
                {
                    recordId = Integer.parseInt(record[RECORD_RECORDID]);
                    DpdlLogger.log("deleting recid: " + recordId);
                    store.deleteRecord(recordId);
                    // Returns after the first deletion; if deleting fails, the loop goes on to the
                    // next match.
                    return true;
                }
                catch (Exception e)
                {
                    DpdlLogger.log("Error in deleteing recid: " + recordId);
                }
            }
        }
        return false;
    }

}
