/*
 * Reads a signed license3j License in binary format from a fixed file, checks it against a key
 * made by joining publicKeyBytes with KeyHolder's embedded data, and copies selected string
 * features into a static map. Map access goes through getActivationValue and putActivationValue,
 * which both lock on the map itself. isActivationAllowed later looks up a stored value and
 * approves it only under a calendar condition and only if the value differs from restrictedValue.
 * loadActivationData must succeed before lookups return anything, and an ActivationStore must be
 * constructed first so that dateSource is set.
 */
package dpdl.dpdlDpdlEngine;

import java.io.IOException;
import java.util.HashMap;

import unnamed.CalendarReader;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;
import javax0.license3j.License;

public final class ActivationStore {
   /**
    * Raw map from String feature names to String values; entries are overwritten but never
    * removed, so values from an earlier successful load persist across later loads.
    */
   private static HashMap activationValues = new HashMap();
   private static byte[] activationKeyPathBytes = { 46,47,100,112,100,108,97,99,116,105,118,97,116,
		105,111,110,46,107,101,121 };
   /**
    * Path handed to LicenseReader; built from the bytes above with the platform default charset
    * when the class loads.
    */
   private static String activationKeyPath = new String(activationKeyPathBytes);
   private static byte[] restrictedValueBytes = {120};
   /**
    * One-byte string; a stored value equal to it makes isActivationAllowed return false.
    */
   private static String restrictedValue = new String(restrictedValueBytes);
   /**
    * Static but assigned only in the constructor, so isActivationAllowed depends on at least one
    * instance having been created.
    */
   private static CalendarReader dateSource = null;
   /**
    * Leading part of the verification key; loadActivationData puts KeyHolder's embedded bytes
    * after it.
    */
   private static byte[] publicKeyBytes = "KEY_PREFIX_PLACEHOLDER".getBytes();
    
   /**
    * Each new instance replaces the shared dateSource with a fresh CalendarReader.
    */
   public ActivationStore() {
      dateSource = new CalendarReader();
   }
   
   /**
    * Returns false if the file can't be read, the signature check fails or a required feature
    * lookup throws, and true otherwise; the class-level lock keeps two loads from interleaving.
    */
   public static synchronized boolean loadActivationData() {
      LicenseReader activationKey ;
      License activationTree;
      try{
         activationTree = (activationKey = new LicenseReader(activationKeyPath)).read( IOFormat.BINARY );
      } catch (IOException e){
         return false;
      }
         
      // Example: a 10-byte prefix and a 20-byte embedded block give a 30-byte key, prefix at
      // offsets 0–9 and embedded data at 10–29.
      byte[] keydata = new byte[KeyHolder.getEmbeddedKeyData().length + publicKeyBytes.length];
         
      System.arraycopy(publicKeyBytes, 0, keydata, 0, publicKeyBytes.length);
      System.arraycopy(KeyHolder.getEmbeddedKeyData(), 0, keydata, publicKeyBytes.length, KeyHolder.getEmbeddedKeyData().length);
                
      // A failed check returns before any write, so a bad file leaves the map as it was.
      if( !activationTree.isOK( keydata ) )
         return false;
         
      try {
         String value ;
         // If any lookup or getString in this block throws, the outer catch returns false, and
         // features stored before that point stay in the map.
         if( (value = activationTree.get(new String(new byte[]{ 97, 112, 112 })).getString()) != null)
            putActivationValue(new String(new byte[]{ 97, 112, 112 }), value);

         if( (value = activationTree.get(new String(new byte[]{ 116, 121, 112, 101 })).getString()) != null)
             putActivationValue(new String(new byte[]{ 116, 121, 112, 101 }), value);
         
         if( (value = activationTree.get(new String(new byte[]{ 115,112,101, 99 })).getString()) != null)
             putActivationValue(new String(new byte[]{ 115,112,101, 99 }), value);

         if( (value = activationTree.get(new String(new byte[]{ 108, 111, 99, 100 })).getString()) != null)
             putActivationValue(new String(new byte[]{ 108, 111, 99, 100 }), value);

         if( (value = activationTree.get(new String(new byte[]{ 108, 111, 99, 110 })).getString()) != null)
             putActivationValue(new String(new byte[]{ 108, 111, 99, 110 }), value);

         if( (value = activationTree.get(new String(new byte[]{ 110, 105, 100 })).getString()) != null)
             putActivationValue(new String(new byte[]{ 110, 105, 100 }), value);
         
         // Keys held on DpdlInterpreter; each non-null value is stored under the same key it was
         // read with.
         if( (value = activationTree.get(DpdlInterpreter.trimmedLanguageKey).getString()) != null)
            putActivationValue(DpdlInterpreter.trimmedLanguageKey, value);
         
         if( (value = activationTree.get(DpdlInterpreter.languageKey2).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey2, value);
         
         if( (value = activationTree.get(DpdlInterpreter.languageKey6).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey6, value);
         
         if( (value = activationTree.get(DpdlInterpreter.languageKey4).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey4, value);

         if( (value = activationTree.get(DpdlInterpreter.languageKey5).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey5, value);
         
         if( (value = activationTree.get(DpdlInterpreter.languageKey7).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey7, value);
          
         if( (value = activationTree.get(DpdlInterpreter.languageKey1).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey1, value);
         
         if( (value = activationTree.get(DpdlInterpreter.languageKey3).getString()) != null)
            putActivationValue(DpdlInterpreter.languageKey3, value);
         

         // optional entries, failures are ignored
         try{
            // The first failure skips the remaining optional keys, yet the method still closes the
            // reader and returns true.
            if( (value = activationTree.get(DpdlInterpreter.languageKey8).getString()) != null)
               putActivationValue(DpdlInterpreter.languageKey8, value);

            if( (value = activationTree.get(DpdlInterpreter.languageKey9).getString()) != null)
               putActivationValue(DpdlInterpreter.languageKey9, value);
            
            if( (value = activationTree.get(DpdlInterpreter.languageKey11).getString()) != null)
               putActivationValue(DpdlInterpreter.languageKey11, value);

            if( (value = activationTree.get(DpdlInterpreter.languageKey10).getString()) != null)
               putActivationValue(DpdlInterpreter.languageKey10, value);

         } catch(Exception e){}

         activationKey.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns null for a key that no successful load has stored.
    */
   public static String getActivationValue(String key){
      synchronized(activationValues){
         return (String)activationValues.get(key);
      }
   }
   
   private static void putActivationValue(String key, String value){
      synchronized(activationValues){
         activationValues.put(key, value);
      }
   }

   /**
    * Returns true only when a value exists for key, the date condition holds and the value isn't
    * restrictedValue; every other path ends in false.
    */
   public static boolean isActivationAllowed(String key){
      String value;
      if( (value = getActivationValue(key)) != null ){

         int year = dateSource.getCalendarField(1);
         int month = dateSource.getCalendarField(2);
         // The inner branch runs when the year value is below the year constant or the month value
         // doesn't exceed the month constant; e.g. a month value of 3 passes for any year, while 8
         // fails once the year reaches the constant.
         if( !(year >= 2024 && month > 7) ){
	    if(value.equals(restrictedValue))
	     return false;
            else
               return true;
         }
      }
      return false;
   }
}
