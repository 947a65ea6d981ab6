/*
 * Pairs a values array with a parallel name array, so a value can be looked up by name and the
 * pairs logged along with a record index.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlLogging.DpdlLogger;

public class DataObj {
   
	private Object values[];
	private String varNames[];
	private int count;
	private Integer defaultValue =0;
	private int recordIndex =0;
	 public DataObj(Object values[],String varNames[]){
		this.values = values;
		this.varNames = varNames;
		count =values.length;
	}
	 public void setRecordIndex(int recordIndex){
		 this.recordIndex = recordIndex;
	 }
	 
	 /**
	  * Linear search over the first count names; a null key matches nothing, and an unknown name
	  * returns the Integer 0 held in defaultValue.
	  */
	 public Object get(String key) {
		 
		 int idx=500;
		 for(int i =0;i<count;i++){
			 if(varNames[i].equals(key)){
				 idx=i;
				 break;
				 
			 }
		 }
		 // 500 marks a name that was not found
		 if(idx==500)
			 return defaultValue;
		 
		 return this.values[idx];
		
	 }
	 
	 public String[] getVarNames(){
		 return this.varNames;
	 }
	 
	 /**
	  * Each line shows a name, its value and the same recordIndex, so setRecordIndex must come
	  * first for it to show anything but 0.
	  */
	 public void print(){
		 DpdlLogger.log("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		 for(int i =0;i<count;i++){
			 DpdlLogger.log(varNames[i]+"---->   "+values[i]+" test: "+recordIndex+"\n");
		 }
		 
	 }
}
