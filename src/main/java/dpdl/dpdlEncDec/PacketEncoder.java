package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.DataMapping;
import dpdl.dpdlDpdlEngine.EngineState;
import dpdl.dpdlDpdlEngine.ScriptEntry;
import dpdl.dpdlDpdlEngine.mslsDataProperties;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.DataLoader;
import unnamed.ScriptParser;

public final class PacketEncoder extends DpdlEngineBase {

    private DpdlRuntime runtime = null; public EncoderSetup runner = null; public ScriptParser decoder = null;
    private ScriptParser source = null; mslsDataProperties properties; private NameList[] columns;
    private EngineState[] types = null; byte[] compiled = null;
    private ChunkTable sink = new ChunkTable();
    private DataLoader csvReader = null; public EncoderHolder packetBuilder;

    int[] indices = new int[padLength]; public boolean flagged = false;
    private byte[] digest = new byte[20];

    public PacketEncoder(boolean isServer, DpdlEngine engine, DpdlRuntime active) {
        runtime = active;
        decoder = new ScriptParser(isServer, engine, runtime);
    }

    /**
     * Encoding side: writePacket reads properties, source and packetBuilder, and only this
     * constructor sets them.
     */
    public PacketEncoder(mslsDataProperties dataProperties, ScriptParser script){
        properties = dataProperties; source = script;
        packetBuilder = new EncoderHolder(this, dataProperties);
    }

    public final mslsDataProperties getProperties(){ return properties; }

    /**
     * Needs a prior successful loadPacket for runner and columns. addresses, chunkNames and
     * searchKeys are parallel, and searchKeys[i] is read before searchKeys is checked, so
     * searchKeys must be non-null and at least as long as chunkNames.
     */
    public final boolean executeAll(int[] addresses, String[] chunkNames, String[] searchKeys) {
        // The name lists from loadPacket are indexed by request position i, while the chunk to
        // decode is picked by index, its position in dataProperties found by name.
        runner.chunks = columns;
        long[] times = new long[chunkNames.length];
        for(int i=0; i<chunkNames.length; i++){
            int index = runner.dataProperties.indexOfName(chunkNames[i]);
            if(searchKeys[i] != null){ int position = 0;
                    // With names {"a","b"} and key "b", j=0 misses and sets position to 500, then
                    // j=1 matches and leaves 1. A key that matches no name ends at 500, and an
                    // empty name list leaves 0.
                    for(int j=0; j < runner.chunks[i].names.length; j++){
                        if( searchKeys[i].equals(runner.chunks[i].names[j])) {
                            position = j; break;
                    } position = 500;
                }
                runner.constraintSizes[i] = position;
            } if(searchKeys != null){
                // When searchKeys[i] is null, constraintSizes[i] is not written above and keeps
                // its earlier value.
                times[i] = runner.encoder.chunks[index].decodeChunk(addresses[i], index, searchKeys[i], runner.constraintSizes[i]);
            } else {
                times[i] = runner.encoder.chunks[index].decodeChunk(addresses[i], index, "null", 0);
            }
        }  runtime.setExecutionTimes(times); return true;
    }

    /**
     * On a parse failure this returns false and leaves properties, runner, columns and types as
     * they were. On success, columns gets one NameList per script entry, which matches what
     * executeAll indexes by position.
     */
    public final boolean loadPacket(byte[] raw){
            byte[] scriptBytes = decompileMSLSFormat(raw);
            if(decoder.parse(scriptBytes)){
                properties = decoder.model.getProperties();
                runner = null; DpdlRuntime.cleanMemory();
                runner = new EncoderSetup(this, properties);
                ScriptEntry[] entries = decoder.handler.getEntries();
                columns = new NameList[entries.length];
                for(int i=0; i<entries.length; i++)
                    columns[i] = new NameList(entries[i].getVarNames());
                EngineState[] states =  decoder.handler.getEntryRuntimes();
                for(int i=0; i<states.length; i++){
                    // Entries that are not ready become null, so each slot of types must be
                    // null-checked before use.
                    if(!states[i].isReady())
                        states[i] = null;
                }
                types = states;
            return true;
        }
        return false;
    }




    /**
     * Needs an instance from the second constructor. The packet is built and left in scratchBuffer
     * even if the output file could not be opened. false is returned only when opening or writing
     * the file fails.
     */
    public final boolean writePacket(String schemaSrc, String name){

        csvReader = new DataLoader(source.model.getChunks());
        String storagePath = DpdlSettings.DPDL_STORAGE_PATH;
        String filename = name + ".dpdl";

        String[] keys = properties.getNames();
        for(int i=0; i<keys.length; i++){
            DpdlLogger.log( "   && "+keys[i]);
        }
        DpdlLogger.log( "preparing to retrieve Data from DB...");
        String sessionCode = new String("Dpdl-V1.0");  Vector data = new Vector();

        // Retrieve the data of each data source.
        for(int i=0; i<keys.length; i++){
            DpdlLogger.log("   && "+keys[i]);
            // dataVectors[i] gives the source name for keys[i], and DataMapping resolves it to a
            // path whose suffix chooses the loader.
            String sourceName = properties.dataVectors[i];
            String path = DataMapping.getDataSourceHost(sourceName);
            DpdlLogger.log("Data source: "+path);
            // Sources with any other suffix add nothing. data can then be shorter than keys and
            // later sources move up a position.
            if( path.endsWith(".csv") ){
                data.add( csvReader.loadFromFile(path) );
            }else   if( path.endsWith(".dpdlrec") || path.endsWith(".rec")){
                    // For example, users.dpdlrec becomes users before the record store is read.
                    path = path.replace(".dpdlrec", "");    path = path.replace(".rec", "");
                    data.add(csvReader.loadFromRecordStore(path));
            }
        }

        DpdlLogger.log( "preparing to Encode Dpdl-Packet...");

            // readScript also stores the compiled script in compiled, and bytes here only feeds
            // the size log at the end.
            byte[] bytes = readScript(schemaSrc); FileOutputStream fsOut = null;
            System.out.println(" writing file....\n");
            try {
                // The path is plain concatenation, so DPDL_STORAGE_PATH needs its own trailing
                // separator: store/ and orders give store/orders.dpdl.
                File file = new File(storagePath + filename); fsOut = new FileOutputStream(file);
            } catch(Exception e){ DpdlLogger.log( "couldn't write Dpdl-Packet to Disk"); }

            packetBuilder.encoder = new PacketWriter(packetBuilder.session, packetBuilder.dataProperties, sessionCode, data);
            packetBuilder.encoder.writePacket(packetBuilder.dataProperties);
            scratchBuffer = packetBuilder.encoder.getPacketBytes();
            if (fsOut == null) return false;
            try { fsOut.write(scratchBuffer); }
            catch (IOException e) {  DpdlLogger.log( "ERROR:  could not write Chunk"+filename);
            // A failed flush or close is only logged, and the method still returns true.
            return false; } try { fsOut.flush(); fsOut.close(); }
            catch(IOException e){ DpdlLogger.log( "ERROR:  could not close file correclty "); }

            DpdlLogger.log( "dpdl-script size: "+bytes.length);
        DpdlLogger.log("data written.....\n");  return true;
    }






    /**
     * File.length() is 0 for a missing file, so the buffer is then empty. The length is cast to
     * int, so the file must fit in one array.
     */
    private byte[] readScript(String file){
        File filePath = new File(file);
        // The buffer holds the whole file. If reading fails, the buffer is still compiled and
        // stored in compiled.
        byte[] bytes = new byte[(int)filePath.length()];
        try{
            FileInputStream inStream = new FileInputStream(filePath);
            new DataInputStream(inStream).readFully(bytes);
            inStream.close();
        } catch (IOException e) { DpdlLogger.log( "unable to byte[] load Dpdl-script.."); }
        compiled = compileMSLSFormat(bytes);  return compiled;
    }

}
