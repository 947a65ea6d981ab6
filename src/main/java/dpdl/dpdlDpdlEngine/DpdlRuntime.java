/*
 * Holds the state of the Dpdl runtime. A static state machine for the module name and id is shared
 * by all instances, next to per-instance swap records, header offsets, cache allocation and
 * execution times. setActiveModule and setModuleID each count one step, and isOK is true only
 * after exactly two steps since the last flush. needsParsing turns true when the module name or id
 * changes. Swap records live in a RuntimeInfoStore that only initRuntime creates, so initRuntime
 * must run before any swap method.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class DpdlRuntime extends RamStorage
{
  private static String activeModule="NULL";
  private static String moduleId="NULL";
  private static int stepCount=0;
  private static int expectedSteps=2;
  /**
   * Set to 1 by setActiveModule when the name changed, so that setModuleID still requests parsing
   * for an unchanged id; set back to 0 only by an unchanged name or by flushRuntime.
   */
  private static int moduleState=0;
  private static int headerLength=0;  
  private Vector runtimeChunkOffsets=null;
  private String[] cacheAllocation=null;
  /**
   * Starts as a single zero until setExecutionTimes replaces the array, which is stored by
   * reference.
   */
  private long[] executionTimes=new long[]{0};
  
  private RuntimeInfoStore swapInfo=null;
  
  public static boolean needsParsing=true;
  
  private String mode="SWAP_MODE";
  private String scriptVersion="null";
   
  
  public  DpdlRuntime()
  {}
  
  
 public  DpdlRuntime(String bootEvent){
	 super(bootEvent); 
 }
	   
  public void initRuntime()
  {  
	 this.swapInfo=new RuntimeInfoStore();
	  
     DpdlLogger.log("Dpdl-Runtime [OK]");	
  } 
  
  public void setScriptVersion(String version){
	  this.scriptVersion=version;
	  
	  DpdlLogger.log("this Dpdl-Script version: "+this.scriptVersion);
  }
  
  public String getScriptVersion(){
	     return this.scriptVersion;
   }
  
  public DpdlRuntime getDpdlRuntime(){
	  return this;
  }
  
  public void setMode(String mode){
	  this.mode=mode;
	  
	  DpdlLogger.log("active MODE: "+this.mode);
  }
  
  public String getMode(){
	  return this.mode;
  }
  
  public Vector getRuntimeChunkOffsets(){
	  return this.runtimeChunkOffsets;
  }
    
    /***
    * Updates the StateMachine of the Dpdl Runtime-Engine
    * @param mName  Active module/service name
    * 
    */  
     public static void setActiveModule(String mName){
    	 // Trace from a fresh state: setActiveModule("A") gives needsParsing true and moduleState
    	 // 1, and setModuleID("7") keeps it true, so stepCount is 2 and isOK is true. Repeating
    	 // "A" without a flush gives needsParsing false, and stepCount 3 makes isOK false.
    	 if(!activeModule.equals(mName)){
           activeModule=mName;
           needsParsing=true;
           moduleState=1;
    	 }else { needsParsing=false;
    	         moduleState=0;
    	  }
           stepCount++;
     }
    
     /***
      * Updates the StateMachine of the Dpdl Runtime-Engine
      * @param id Active module id.
      * 
      * */
    public static void setModuleID(String id){
              
        // With an unchanged id, the result depends on whether the preceding setActiveModule saw a
        // new name.
        if(!moduleId.equals(id)){ moduleId=id;
                                  
                                  needsParsing=true;
         }else { if(moduleState==1)
        	          needsParsing=true;
        	     else
                  needsParsing=false;
        		 }
        
        stepCount++;
     }
    
    public  void storeSwapRuntimeInfo(){
    	 this.swapInfo.storeModule(activeModule, moduleId);
    }
    
    /**...store runtime info for Memory-Swap
     * 
     * 3 Info Items:  Service-Name, ServiceInstance-ID, Chunk-name
     *
     */
    public void storeSwapRuntimeInfo(String chunkName){
    	 this.swapInfo.storeChunkSwap(activeModule, moduleId, chunkName);
    }
    
    public Vector getSwapRuntimeInfo(){
    	return this.swapInfo.loadRecords();
    }
    
    /** returns all swapped out chunks of a  service instance*/
     public Vector getAllocatedChunks(String id){
    	 return this.swapInfo.listModules(id);
      }
    
   public boolean hasChunkSwapRuntimeInfo(String chunkName){
		// Reads the records directly; each record is a String[] whose element 2 is the chunk name.
		for(int i=0;i<swapInfo.records.size();i++){
			 String[] record=(String[])swapInfo.records.elementAt(i);
			if(record[2].equals(chunkName)){
				return true;
			}
		}
		return false;
	}
   
    public boolean deleteChunkSwapRuntineInfo(String chunkName){
    	return this.swapInfo.deleteChunk(chunkName);
    }
    
  
   public void setRuntimeHeaderLength(int l){
	   // Also snapshots RamStorage's runtime info as the chunk offsets; headerLength is static, so
	   // the length is shared by all instances even though the getter reads it through this.
	   this.runtimeChunkOffsets=this.getRuntimeInfo();
	   
	   headerLength=l;
   }
   
   public int getCurrentHeaderLength(){
	  return this.headerLength;
   }
    
    public static String getActiveModule(){
     return activeModule;   
    }
    
    public static String getModuleID(){
      return moduleId;	
    }
    
    /***
     * If the Runtime-Engine is up and running return true, else false.
     * 
     * */   
     public static boolean isOK(){
      if(stepCount==expectedSteps)
       return true;
      return false;
     }
    
     public static boolean parsingRequired(){
       return needsParsing;
     }
     
     public static void flushRuntime(){
       // Unlike flush, this also resets moduleState. Neither method clears activeModule or
       // moduleId, so setActiveModule with the same name afterwards reports no parsing needed.
       stepCount=0;
       needsParsing=true;
       moduleState=0;
     }
     
    /***
     * Flushes Runtime-data like Module-ID and active Service
     * 
     * 
     * */ 
    public static void flush(){
      DpdlLogger.log("Dpdl-Runtime :: flush()");
      stepCount=0;
      needsParsing=true;
     }
    
    /**
     * loads the complete script into byte[]
     * */
    public byte[] readDpdlScript(String path){
    	   File fd;
    	   FileInputStream in;
    	   byte[] cache;
    	   fd=new File(path);
    	   // The buffer is sized from the file length cast to int. A missing file has length 0 and
    	   // its open fails, so an empty array is returned after the log message; a failed read
    	   // returns the buffer with whatever was filled.
    	   cache=new byte[(int)fd.length()];
    	   try{in=new FileInputStream(fd);
               new DataInputStream(in).readFully(cache);
              in.close();
    	   }catch(IOException io){
    		   DpdlLogger.log("unable to byte[]-load Dpdl -script..");
    	   }
         
    	 return cache;
    }
    
    
    
    /**
	 * forces Java GC in order to clean memory
	 * */
	public static void cleanMemory(){
		// System.gc only requests a collection; the JVM may ignore it.
		System.gc();
	}
	
	/**
	 * Current cache allocation of Runtime Engine
	 * [Chunk_one_info, Chunk_two_info,..]
	 */
	public String[] getCurrentCacheAllocation(){
		// Null until setCurrentCacheAllocation is called; the array is returned by reference, not
		// copied.
		return this.cacheAllocation;
	}

	public void setCurrentCacheAllocation(String[] alloc){
		this.cacheAllocation=alloc;
	}
	
	public void setExecutionTimes(long[] timeStamps){
		 this.executionTimes=timeStamps;
	}
	
	public long[] getExecutionTimes(){
		return this.executionTimes;
	}
}
