package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.mslsDataProperties;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * PacketWriter handles the creation and output of complete DpdlPacket objects.
 * It coordinates header generation and chunk encoding to produce serialized data packets.
 */
public final class PacketWriter extends DpdlEngineBase {
	
	// Base engine reference for encoding context
	private PacketEncoder baseEngine;
	
	// Data source for reading values
	private DataStore dataSource;
	
	// MSLS data properties containing schema and chunk info
	private mslsDataProperties properties;
	
	// Header builder for DpdlPacket metadata
	public HeaderBuilder header;
	
	// Flag block header
	private HeaderEncoder flagBlock;
	
	// Encoded chunk blocks
	public ChunkDecoder[] chunks;
	
	// Output buffer for accumulating packet bytes
	private ByteArrayOutputStream packetBuffer = null;
	
	// Stream wrapper for packet output
	private DataOutputStream packetOutput = null;
	
	// Header size
	private int minHeaderLength = headerSize;

	/*
	 * Constructor for direct datasource encoding.
	 */
	public PacketWriter(DataStore source, mslsDataProperties props) {
		// The chunk handlers and the flag block all read from the same source. props.entryCount
		// must not exceed props.entries.length. This constructor leaves packetBuffer and
		// packetOutput null, so writePacket and getPacketBytes need the other constructor.
		this.dataSource = source;
		this.properties = props;
		
		// Create chunk handlers
		this.chunks = new ChunkDecoder[props.entryCount];
		
		// Initialize header and flag block
		this.header = new HeaderBuilder(source);
		this.flagBlock = new HeaderEncoder(dataSource);
		
		// Create chunk handlers for each chunk descriptor
		for (int i = 0; i < props.entryCount; i++) {
			this.chunks[i] = new ChunkDecoder(dataSource, props.entries[i]);
		}
	}

	/*
	 * Primary constructor for PacketEncoder integration.
	 * Creates a complete packet writer with all encoding state.
	 */
	public PacketWriter(PacketEncoder engine, mslsDataProperties props, String msgType, Vector chunkRows) {
		// Order matters here. The HeaderBuilder must exist before the HeaderEncoder, because the
		// encoder writes the flag count into byte 9 of the shared static header buffer that the
		// builder allocates. chunkRows must hold one Vector per entry, in entry order.
		this.baseEngine = engine;
		this.properties = props;
		
		// Initialize header builder with message type
		this.header = new HeaderBuilder(msgType);
		
		// Register the chunk count as the first chunk offset entry
		HeaderBuilder.addChunkOffset(props.entryCount);
		
		// Initialize flag block with flagged mode if requested
		this.flagBlock = new HeaderEncoder(engine, engine.flagged);
		
		// Create chunk handlers for each chunk
		this.chunks = new ChunkDecoder[props.entryCount];
		
		// Link compiled Dpdl script to header
		header.script = engine.compiled;
		
		DpdlLogger.log("n_chunks:  " + props.entryCount);
		
		// Initialize all chunks with their row data
		for (int i = 0; i < props.entryCount; i++) {
			// Each chunk is sized from its own row Vector and is encoded now, at construction, so
			// writePacket only copies the finished buffers.
			this.chunks[i] = new ChunkDecoder(this, props.entries[i], ((Vector)chunkRows.elementAt(i)).size());
			DpdlLogger.log("VECTOR size: " + ((Vector)chunkRows.elementAt(i)).size());
			this.chunks[i].encodeRows((Vector)chunkRows.elementAt(i));
		}
		
		// Initialize packet output stream
		this.packetBuffer = new ByteArrayOutputStream();
		// Everything writePacket writes builds up in packetBuffer, and getPacketBytes returns it.
		this.packetOutput = new DataOutputStream(this.packetBuffer);
	}
	
	/*
	 * Returns the complete packet as a byte array.
	 * Use after writePacket() has been called.
	 */
	final byte[] getPacketBytes() {
		// Returns a copy of the bytes written so far. Before writePacket this is empty.
		DpdlLogger.log("--------------------------------------");
		DpdlLogger.log("DpdlPacket size: " + packetBuffer.size());
		DpdlLogger.log("--------------------------------------");
		return packetBuffer.toByteArray();
	}
	
	/*
	 * Writes the complete packet to the output buffer.
	 * Coordinates header generation and chunk encoding.
	 */
	public final void writePacket(mslsDataProperties props) {
	    
	
	  // Layout is a 4-byte header length, the header, the whole flag block, then each chunk in
	  // order. Example: a 60-byte header and the 20-byte flag block put the first chunk at offset
	  // 84. A failed step is only logged and the next one still runs.
	  try{
		// Generate header with packet metadata and script
		DpdlLogger.log("generating Header....");
		// If building fails, the buffer passed in comes back unchanged.
		this.header.header = this.header.buildHeader(props, this.header.header);
	    byte[] header = this.header.header;
	    byte[] flags =flagBlock.bytes;
	    
	    // The length prefix counts the header only, not the flag block that follows it.
	    packetOutput.writeInt(header.length);
	    DpdlLogger.log("header.length: "+ header.length);
	    packetOutput.write(header,0,header.length);
	    packetOutput.write(flags,0,flags.length);
	    
		 
	   }catch(IOException e){
			DpdlLogger.log("ERROR: unable to store Header && Errors");
	   }
	   
	  
	   
	   // Write each chunk's data block
	   DpdlLogger.log("Preparing to write DATA...");
	   // props.entryCount must not exceed chunks.length.
	   for(int i =0;i<props.entryCount;i++){
		   	byte[] chunkData = this.chunks[i].encodedBuffer;
		    int length = chunkData.length;
		    DpdlLogger.log("       Writing chunk "+i +" length:"+length);
		    
		    try{
		    	// Chunks are written back to back with no length prefix of their own.
		    	packetOutput.write(chunkData, 0, length);
		    }catch(IOException e){
		    	DpdlLogger.log("ERROR: unable to store Chunk: "+ i );
		    }
	   }
	   
	
	   
	 
	   try{
		   packetOutput.flush();
	   
	   }catch(Exception e){
		   DpdlLogger.log("Error in flushing data output stream");
	   }
	   
	}
	
	
	
	
}
