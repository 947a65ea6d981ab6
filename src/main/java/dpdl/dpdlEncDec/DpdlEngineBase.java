package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.mslsDataProperties;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import unnamed.DataCompressor;
import unnamed.RecordStore;
import unnamed.StreamCompressor;

/**
 * The chunk offsets, chunk lengths of the last decoded header, base engine, codec streams,
 * frameDecoder, header length and boot flag are static. Every
 * instance and every thread shares them.
 */
public class DpdlEngineBase extends DpdlSettings {
    
    private static String version = "1.0";
    
    private static DpdlEngine baseDpdlEngine = null;
    /**
     * Set to 1 by the first constructor call, so the boot banner is logged once per class load.
     */
    private static int bootState = 0;
    public static int formatRevision = 1;

private static String prefix ="Dpdl";
public static int largeLimit =15724521;
public static int mediumLimit =3338136;
public static int padLength =18;// pad length for Header
public static int maxOutputSize =32000000;
public static int chunkLimit=20000;// up to 20000
public static int bufferSize =500; // size of the scratch buffer
public static int headerBufferSize =100; // needed for init of the Header
public static int keyBufferSize =20; // needed for init of the flag block
public static int maxNameLength=40;
private static int compressedLength =0;
public static int headerSize =11; // constant for Dpdl Header
public static String packetName ="DpdlPacket"; 			// name for packets 
public static String servicesName ="DpdlServices"; 	// name for Dpdl-services
public static String serviceNamesName ="DpdlServiceNames"; 	// name for Dpdl-service-names
public static String fragmentsName ="DpdlFragments";// name for fragmented output
public static byte kindMarker =-7;		// marker for Header
public static byte dataMarker = (byte)238; // marker for data

public static byte flagMarker = 16;// marker for editable bits
public static byte flagSet = (byte)1;// marker for editable bits


	private static Date startTime = new Date();
	
	public static final int blockSize = DpdlSettings.RS_BLOCK_SIZE;
	private static ByteArrayInputStream inputStream =null;
	private static ByteArrayOutputStream outputStream =null;
	private static StreamCompressor codec =null;

	private static DataCompressor frameDecoder =null;
	
	private static Vector runtimeInfo = new Vector(); // chunk lengths of the last header decoded

	static byte[] scratchBuffer =null;

	/**
	 * Holds at most 50 entries between resets; a 51st addChunkOffset call throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] chunkOffsets = new int[50];
	private static int chunkCount =0;
	byte[] script = null;

	private static int effectiveHeaderLength = 0;

	
	// some minor initialization
	static {

		byte[] scratchBuffer = new byte[bufferSize];

	
	}
	
	
	public DpdlEngineBase(){
		  
		if(bootState ==0){
			DpdlLogger.log("---------------------------------------------------------------------");
			DpdlLogger.log("booting DpdlEngine...");
			// startTime is set when the class loads, and getTime prints it as milliseconds since
			// the epoch.
			DpdlLogger.log("Date: "+ DpdlEngineBase.startTime.getTime());
			bootState =1;
		}
		 
	}
	
	/**
	 * Writes the static field through this, so every instance sees the engine set last.
	 */
	public void setBaseDpdlEngine(DpdlEngine base){
		this.baseDpdlEngine = base;
	}
	public DpdlEngine getBaseDpdlEngine(){
		return this.baseDpdlEngine;
	}
	public Vector getRuntimeInfo(){
		return this.runtimeInfo;
	}
	
	public void allocateFrameDecoder(RecordStore rs){
		frameDecoder = new DataCompressor(rs);
	}
	
	/**
	 * Each call builds a new DataCompressor into the shared field and records the output size for
	 * getCompressedLength.
	 */
	public static byte[] compileDpdlFormat(byte[] input){
		frameDecoder = new DataCompressor();
		byte[] data = frameDecoder.compressData(input);
		compressedLength =data.length;
		return data;	
	}
	/**
	 * Uses whichever frameDecoder was set last; if none was set, the call throws
	 * NullPointerException.
	 */
	public static boolean decompileDpdlFormat(byte[] input){
		frameDecoder.beginDecompression(input);
		return frameDecoder.decompressData();
	}
	
	/**
	 * decompileMSLSFormat without its log lines. Uses a local codec but still replaces the shared
	 * streams.
	 */
	public static byte[] decompileMSLSFormatQuietly(byte[] input){
		inputStream = new ByteArrayInputStream(input);
		outputStream = new ByteArrayOutputStream();

		// The local codec hides the static one, so the shared codec is left as it was while the
		// shared streams are still replaced.
		StreamCompressor codec = new StreamCompressor();
		codec.setStreams(inputStream, outputStream);
		codec.decompress();
		
		return outputStream.toByteArray();
		
	}

	/**
	 * Reassigns the static streams and codec, so after the call they hold this call's objects; the
	 * result is the whole output stream once compress returns.
	 */
	public static byte[] compileMSLSFormat(byte[] input){
		
		inputStream = new ByteArrayInputStream(input);
		outputStream = new ByteArrayOutputStream();
		DpdlLogger.log("#########################################");
		DpdlLogger.log("encoding to Dpdl-Format...");
		codec = new StreamCompressor();
		codec.setStreams(inputStream, outputStream);
		
		codec.compress();
		byte[] data = outputStream.toByteArray();
		DpdlLogger.log("encoded succsessfully..");
		DpdlLogger.log("#########################################");
		return data;
	}
	
	

/**
 * Returns the size from the most recent compileDpdlFormat, or 0 before the first call.
 */
static int getCompressedLength(){
	return DpdlEngineBase.compressedLength;
}
	
	
	public static byte[] decompileMSLSFormat(byte[] input){
		
		inputStream = new ByteArrayInputStream(input);
		outputStream = new ByteArrayOutputStream();
		DpdlLogger.log("#########################################");
		DpdlLogger.log("decoding Dpdl-Packet...");
		codec = new StreamCompressor();
		codec.setStreams(inputStream, outputStream);
		codec.decompress();
		byte[] data = outputStream.toByteArray();
		DpdlLogger.log("decoded succsessfully");
		DpdlLogger.log("#########################################");
		return data;
	}            

	final byte[] buildHeader(mslsDataProperties props, byte[] result) {
		
		ByteArrayOutputStream out;
		DataOutputStream data;

		try {

	
			out = new ByteArrayOutputStream();
			data = new DataOutputStream(out);
			

			// Write header info
			data.writeUTF(prefix);
			data.writeUTF((new Date()).toString());
			data.writeUTF(version);
			data.writeUTF(DpdlRuntime.getActiveModule());

			// write Script
			int size = this.script.length;
			data.writeInt(size);
			data.write(script,0,size);

			// write number of chunks
			data.writeInt(props.entryCount);

			// write offsets
			DpdlLogger.log("writing chunk offsets");
			// Starts at 1, so entry 0 is not written; PacketWriter's constructor registers
			// props.entryCount there, and the count was just written above.
			for(int i=1; i<this.chunkCount;i++){
				int offset =chunkOffsets[i];
				data.writeInt(offset);
			}
			
			// convert to binary
			result = out.toByteArray();
			// Clears the static counter so the next packet's offsets start again at index 0.
			this.chunkCount =0;
		}
		catch (IOException e) {
			DpdlLogger.log("ERROR in generating Header info...");
		}
		
		return result;		
		
	}
	
	
	/**
	 * Returns the bytes consumed, the 4-byte length prefix, the header body and the pad, or 0 if
	 * parsing fails.
	 */
	public int decompileHEADER(byte[] bytes){
		
		int headerLength =0;
		try {
			// Replaces the static vector, so size pairs from an earlier header are dropped even
			// when this call fails partway.
			this.runtimeInfo = new Vector();
			Vector chunkInfo;
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			DataInputStream packetInput = new DataInputStream(in);
			
			int length = packetInput.readInt();
			// Rejects a negative length or one larger than the bytes left, before any array is
			// allocated from it.
			if (length < 0 || length > packetInput.available()) {
				throw new IOException("invalid header length: " + length);
			}
			byte[] headerBytes = new byte[length+1];
			packetInput.read(headerBytes,0,headerBytes.length);
			
			// get header part
	
			// get header info's
			ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
			DataInputStream headerInput = new DataInputStream(headerIn);
			String auth = headerInput.readUTF();
			String date = headerInput.readUTF();
			String version = headerInput.readUTF();
			String activeModule = headerInput.readUTF();
			
			// read script
			int scriptLength = headerInput.readInt();
			if (scriptLength < 0 || scriptLength > headerInput.available()) {
				throw new IOException("invalid script length: " + scriptLength);
			}
			this.script = new byte[scriptLength+1];
			headerInput.read(script,0,scriptLength);
			
			// number of chunks
			int chunkCount = headerInput.readInt();
			
			DpdlLogger.log("Header lenght:        "+ length);
			DpdlLogger.log("Auth:                 "+ auth);
			DpdlLogger.log("Date:                 "+ date);
			DpdlLogger.log("Version:              "+ version);
			DpdlLogger.log("Active service:       "+ activeModule);
			DpdlLogger.log("Dpdl-Script size:     "+ scriptLength);
			DpdlLogger.log("Nr. chunks:            "+ chunkCount);
		
			
			
			// read all offsets
			for(int i=0; i<chunkCount; i++){
				// Each chunk adds a two-element Vector of autoboxed Integers, uncompressed size
				// first and compressed size second.
				chunkInfo = new Vector();
				int uncompr =0;
				int compr =0;
				uncompr = headerInput.readInt(); // uncompressed size
				compr  = headerInput.readInt(); // compressed size
				chunkInfo.addElement(uncompr);
				chunkInfo.addElement(compr);
				runtimeInfo.addElement(chunkInfo);
		
				DpdlLogger.log(" chunk *"+i+"   compr: "+compr+"  uncopmr: "+uncompr);
			}
			
			// Skips the padLength bytes that follow the header, so they count toward the returned
			// length.
			byte[] pad =new byte[padLength];
			packetInput.read(pad,0,pad.length);
			
			// How far the stream got; for example, a 500-byte input with 380 bytes left unread
			// gives 120.
			headerLength = bytes.length - packetInput.available();
			
		} catch (IOException | NullPointerException e) { // null: a service with no fragments
			DpdlLogger.log("ERROR in generating Header info..."+e.getMessage());
			e.printStackTrace();
		}
		this.effectiveHeaderLength = headerLength;
		return headerLength;
	}
	
	public int getEffectiveHeaderLength(){
		return effectiveHeaderLength;
	}
	
	
	/**
	 * Static, so offsets from every instance go into one array; buildHeader writes them and resets
	 * the count.
	 */
	static void addChunkOffset(int offset){
		chunkOffsets[chunkCount] =offset;
		DpdlEngineBase.chunkCount++;
	}
	
	public byte[] getScript(){
		return this.script;
	}
	
	public byte[] getDpdlScript(){
		return this.script;
	}
	

}
