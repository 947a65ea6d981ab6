/*
 * Collects named chunks of script data into a DataChunk array and an mslsDataProperties record.
 * addChunk reads a chunk name and optionally a data source and query, registering them with the
 * properties. createChunk then builds a DataChunk tied to the name most recently recorded there.
 * passChunksToProperties hands the chunk array to the properties, and resetCounters zeroes the
 * counters so the store can be refilled. resetCounters does not clear existing array slots or the
 * static name table.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.StringTokenizer;

/**
* class DpdlDataStore
*/
public final class DpdlDataStore extends DpdlKeywords
{
	mslsDataProperties properties;
	private int chunkCount=0;
	static int maxChunks = 100;
	public DataChunk[] chunks;
	private int nameIndex=0;
	/**
	 * Static, so every instance writes into the same 100 slots while nameIndex counts per
	 * instance; a 101st name stored through one instance throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] dataNames=new String[100];
	public DataMapping dataInfo;
	
	/**
	* constructor
	*/
	public DpdlDataStore()
	{
		this.properties=new mslsDataProperties();
		this.chunks=new DataChunk[MAX_DATA_STRUCTURES];
		this.dataInfo=new DataMapping();
	}
	
	/****
	 * Resets the chunk counters.
	 * */
	public final void resetCounters()
	{
		// This instance's nameIndex and properties.descriptionIndex are not reset here.
		this.chunkCount=0;
		this.properties.entryCount=0;
		this.properties.nameIndex=0;
		this.properties.nameCount=0;
		this.properties.vectorIndex=0;
	}
	
	/**** logs a known metadata token ****/
	public static void logMetadata(String toLog){
	 // Only a value equal to one of the known flags is logged; any other value is silently
	 // ignored, and null throws NullPointerException.
	 if(toLog.equals(checksumFlag)) 	  DpdlLogger.log("Checksum:"+toLog);	  
	 else if(toLog.equals(targetFlag))    DpdlLogger.log("Target: "  +toLog);
     else if(toLog.equals(zipFlag))       DpdlLogger.log("Zip: "     +toLog);
     else if(toLog.equals(encryptionFlag))DpdlLogger.log("Encryption: "+toLog);
     else if(toLog.equals(signatureFlag)) DpdlLogger.log("Signature:"+toLog);
     else   if(toLog.equals(kvmFlag))     DpdlLogger.log("KVM:"+toLog);
    
	}
	
	/**
	 * Starts a new block of data...
	 * */
	public final void createDataStructure(String nameID)
	{
		this.properties.addName(nameID);
		 DpdlLogger.log("-----------------------------------------------------------------");
		  DpdlLogger.log("Obj in DataStructure created...[] name: %% "+nameID);
	}
	
	/**
	 * ** Adds a new chunk/block of data...
	 * @param toks  tokens holding the chunk name and an optional data source and query
	 * */
	public final void addChunk(StringTokenizer toks)
	{
		DpdlLogger.log("Adding CHUNK of data..");
		// Tokens are read in order: the name, then either sourceKeyword followed by a source and a
		// query, or any other single token, which is consumed and ignored. Too few tokens make
		// StringTokenizer throw NoSuchElementException.
		String chunkName=toks.nextToken();
		this.dataNames[this.nameIndex]=chunkName;
		this.nameIndex++;
		this.properties.addName(chunkName);
		String token=toks.nextToken();
		if(token.equals(sourceKeyword)){
			token=toks.nextToken();
			this.mapDataSource(token);
			token=toks.nextToken();
			this.properties.dataDescriptions[this.properties.descriptionIndex]=token;
			this.properties.descriptionIndex++;
			DpdlLogger.log("Data query mapped: &"+token);
		}
		else{DpdlLogger.log("no NEED for data Imports");}
		     DpdlLogger.log("Obj in DataStructure created...[] name: %% "+chunkName);			
	      }
	
	/****
	 * Maps a data source into the properties.
	 * */
	public final void mapDataSource(String whereTo){
		this.properties.addValue(whereTo);
		DpdlLogger.log("Data source mapped: &"+whereTo);
	}
	
	/**
	* create a new chunk name
	*/
	public final void createChunk(String name)
	{
		// Because the bound is MAX_DATA_STRUCTURES-1, the last array slot is never filled; with a
		// bound of 10, at most 9 chunks are created.
		if (this.chunkCount<(MAX_DATA_STRUCTURES-1))
		{
			// Needs properties.nameIndex to be at least 1, so a name must be registered through
			// the properties before the first chunk; otherwise index -1 throws.
			this.chunks[this.chunkCount]=new DataChunk(name,this.properties.dataNames[this.properties.nameIndex-1]);
			// Only the low 8 bits of the hash survive the byte cast, so ids range from -128 to 127
			// and can collide. For example, "a" hashes to 97 and gets id 97, while "ab" hashes to
			// 3105 and gets 3105 mod 256 = 33.
			this.chunks[this.chunkCount].chunkId=(byte)(Math.abs(name.hashCode()));
			this.chunkCount++;
			DpdlLogger.log("    **CHUNK created...[] name: %% "+name+"   ChunkID: "+this.chunks[this.chunkCount-1].chunkId);
		}
		else
		{
			DpdlLogger.log("too many chunks...ERROR 200");
		}
	}
	
	public final int getLastIndex()
	{
		// Returns -1 when no chunk has been created.
		return this.chunkCount-1;
	}
	
	/**
	* DataChunk[]
	* 
	*/
	public final DataChunk[] getChunks()
	{
		// The returned array is new, but its elements are the same DataChunk objects the store
		// holds.
		DataChunk[] cs=new DataChunk[this.chunkCount];
		for (int i=0; i<this.chunkCount; i++)
		{
			cs[i]=this.chunks[i];
		}
		return cs;
	}
	
	/**
	* hands the created chunks over to the properties
	*/
	public final void passChunksToProperties()
	{
		this.properties.entryCount=this.chunkCount;
		// The whole backing array is shared, including unused null slots, so entryCount is what
		// tells readers how many slots are valid. Chunks created later appear there too.
		this.properties.entries=this.chunks;
	}
	
	public final mslsDataProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	* Dumps data segments
	*/
	public final void dumpChunks()
	{
		int i;
		DpdlLogger.log("Data Chunks available: \n");
		for (i=0; i<this.chunkCount; i++)
		{
			DpdlLogger.log("[] name: "+this.chunks[i].chunkName+"  []  size: "+this.chunks[i].usedSize);
			for (int j=0; j<this.chunks[i].varCount; j++)
			{
				// Assumes varNames, varTypes and varSizes each hold at least varCount filled
				// entries.
				DpdlLogger.log("----> content nr. "+j+"--"+this.chunks[i].varNames[j]+" //Type:% "+this.chunks[i].varTypes[j].type_+"  %% size: "+this.chunks[i].varSizes[j]);
			}
		}
	}
	
	
}
