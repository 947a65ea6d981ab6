package dpdl.dpdlDpdlEngine;

/**
 *
 * Stores the names and vector entries of the data structures.
 * 
 */

public class mslsDataProperties extends DpdlSettings {

   public DataChunk[] entries;
   public int entryCount = 0;
    
   
   public String[] dataNames = new String[DpdlSettings.MAX_DATA_STRUCTURES];
   public String[] dataVectors = new String[DpdlSettings.MAX_DATA_STRUCTURES];
   public String[] dataDescriptions = new String[DpdlSettings.MAX_DATA_STRUCTURES];

   //internal index-variables 
   int nameIndex = 0;
   /**
    * nameIndex and nameCount always move together, so names fill slots 0 to nameCount-1 in order.
    */
   int nameCount = 0;
   int vectorIndex = 0;
   int descriptionIndex = 0;

   //Internal data-structure
   final void addName(String n){
       // There is no bounds check. Adding more than MAX_DATA_STRUCTURES names throws
       // ArrayIndexOutOfBoundsException.
       dataNames[nameIndex] = n;
       nameIndex++;
       nameCount++;
   }//end addName


   // converts internal data to an array of Strings
   public final String[] getNames(){
      // Returns a new array holding only the filled names, or an empty array when none were added.
      String[] v = new String[nameCount];
      for(int i = 0; i < nameCount; i++){
          v[i] = dataNames[i];
      }//end for

      return v;
   }//end getNames



   //Internal data-structure
   final void addValue(String n){
       // The vector marker is stored like any other value. Both branches advance vectorIndex by
       // one.
       if( !n.equals("<vector>") ){
          dataVectors[vectorIndex] = n;
          vectorIndex++;
       }//end new dataVector
       else{
          dataVectors[vectorIndex] = "<vector>";
          vectorIndex++;
          return;
       }//end vector marker
   }//end addValue

   
   //Internal data-structure, returns 500 if the name is not found
   public final int indexOfName(String n){
      // 500 means not found, so callers must test for it before using the result as an index.
      int res = 500;
      for(int i=0; i< nameCount; i++ ){
         if( dataNames[i].equals(n) ){
            res=i;
            break;
         }//end index for dataName n
      }//end for all dataNames
      return res;
   }//end indexOfName

}//end mslsDataProperties.java
