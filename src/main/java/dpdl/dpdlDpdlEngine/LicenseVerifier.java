/*
 * Decides whether the license key file fits this installation. verifyLicense reads the key's first
 * line, picks which two-character prefix applies from a calendar check, and runs activation and
 * network checks against ActivationStore values. It then digests several files, a host value and a
 * class fingerprint into one string, runs Checksum over it and compares the result with the key
 * minus its prefix. Failed checks mostly surface as a NullPointerException from the never-assigned
 * sentinelB rather than as false. Both constructors run verifyConfig, which ends the JVM if the
 * config digest fails.
 */
package dpdl.dpdlDpdlEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import dpdl.dpdlDpdlEngine.scripting.ScriptCipher;
import unnamed.CalendarReader;
import unnamed.Checksum;
import unnamed.ExpiryMarker;
import unnamed.NetworkInfo;

final class LicenseVerifier {
   private DpdlEngine engine = null;
   private String verifiedInfo = "";
   private String pendingInfo = "";
   private String hostInfo = "";
   
   /**
    * Key file name; FileReader resolves it against the working directory when it is relative.
    */
   private final byte[] keyFileBytes = { 76, 105, 99, 101, 110, 115, 101, 75, 101, 121, 68, 112, 100, 108 };
   
   /**
    * Directory segment placed between DPDL_LIBRARY_PATH and dpdl_class_ref for the third digested
    * file.
    */
   private final byte[] libDirBytes = {108, 105, 98,115 ,47 };
   
   /**
    * Starts at expectedPrefixA; verifyLicense switches it to expectedPrefixB when the calendar
    * check passes, and nothing switches it back on this instance.
    */
   private char activePrefix[] = null;
   private final char expectedPrefixA[] = {'6', 'e'};   
   private final char expectedPrefixB[] = {'6', 'd'};
   /**
    * Compared in verifyLicense with the values read from calendar fields 1 and 2.
    */
   private final int expiryYear = 2024, expiryMonth = 6;
   
   private CalendarReader dateSource = null;
   private ScriptCipher scriptCipher = null;
   private int attemptCount = 2;
   private int maxAttempts = 3;
   private Object sentinelA = null;
   /**
    * Never assigned, so every check that copies it into o and tests for null throws
    * NullPointerException; that throw is how a failed check aborts verifyLicense.
    */
   private Object sentinelB = null;
   /**
    * Created only when DpdlEngine.isStorageUp() is true during verifyLicense.
    */
   private ActivationValidator activationValidator = null;
   
   public LicenseVerifier(){
      activePrefix = expectedPrefixA;
      dateSource = new CalendarReader();
      scriptCipher = new ScriptCipher();
      verifyConfig();
   }
   
   /**
    * Same set-up as the no-argument constructor, plus the engine reference.
    */
   public LicenseVerifier(DpdlEngine engine){
      this.engine = engine;
      activePrefix = expectedPrefixA;
      dateSource = new CalendarReader();
      scriptCipher = new ScriptCipher();
      verifyConfig();
   }
   
    // exits the process if the config file cannot be read
    protected static void verifyConfig(){
        new Object();
        try {
                File f = new File(DpdlSettings.DPDL_CONFIG);
                Checksum.toHex(Checksum.digest(f)).equals(DpdlSettings.double_check_config);
         }catch(Exception e){
            // Any failure opening or digesting the config file ends the JVM with status -23.
            System.exit(-23);
        }
    }
   
   protected final String getVerifiedInfo(){
      return verifiedInfo;
   }
   
   /**
    * Produces the hex digest of the jar fingerprint. If any class lookup or digest throws, the
    * result is the empty string, which then changes the final checksum.
    */
   private  String computeFingerprint(){
       String fp = "";
      // The loads run in order before the fingerprint, so a throw in any of them skips the digest
      // and leaves fp empty.
      try{
         String decodedA = new String(ScriptCipher.loadClassBytes(encodedValueA));
         String decodedB = new String(ScriptCipher.loadClassBytes(encodedValueB));
         String decodedC = new String(ScriptCipher.loadClassBytes(encodedValueC));
         String decodedD = new String(ScriptCipher.loadClassBytes(encodedValueD));
         String decodedE = new String(ScriptCipher.loadClassBytes(encodedValueE));
         String decodedF = new String(ScriptCipher.loadClassBytes(encodedValueF));
         String decodedG = new String(ScriptCipher.loadClassBytes(encodedValueG));
         String decodedH = new String(ScriptCipher.loadClassBytes(encodedValueH));
         String decodedI = new String(ScriptCipher.loadClassBytes(encodedValueI));
         String decodedJ = new String(ScriptCipher.loadClassBytes(encodedValueJ));
         String decodedK = new String(ScriptCipher.loadClassBytes(encodedValueK));
         String decodedL = new String(ScriptCipher.loadClassBytes(encodedValueL));
         String decodedM = new String(ScriptCipher.loadClassBytes(encodedValueM));
         String decodedN = new String(ScriptCipher.loadClassBytes(encodedValueN));
         String decodedO = new String(ScriptCipher.loadClassBytes(encodedValueO));
         String decodedP = new String(ScriptCipher.loadClassBytes(encodedValueP));
         String kA = new String(ScriptCipher.getJarFingerprint());
         fp = Checksum.toHex(Checksum.digest(kA));
      }catch(Exception e){}
     return fp;
   }
   
   // evaluates the license key
   protected final boolean verifyLicense() throws Exception {
       // Only the first line is read; a missing file throws out of this method, and an empty file
       // yields a null line, so trim throws NullPointerException.
       BufferedReader bf = new BufferedReader( new FileReader(  new String(keyFileBytes) ) );
       String key68 = bf.readLine().trim();
       bf.close();
       
      // after the expiry date the second key prefix is expected
      int year = dateSource.getCalendarField(1);
      int month = dateSource.getCalendarField(2);
      // Month and year are tested separately: a year value above expiryYear with a month value of
      // 2 still takes the else branch, which aborts if ExpiryMarker.check reports false.
      if( year >= expiryYear && month > expiryMonth ){
         activePrefix = expectedPrefixB;
         ExpiryMarker.write();
      }else if( !ExpiryMarker.check() ){
         Object o = sentinelB;
         if( o == null )
            throw new NullPointerException();
      }
      
      // Activation - validate application
      if( DpdlEngine.isStorageUp()  ){
         activationValidator = new ActivationValidator();
         if( !activationValidator.validate() ){
            Object o = sentinelB;
            if( o == null )
               throw new NullPointerException();
         }
      }
      
      //activation data checks
      String tp ="";
      // The stored type chooses a host check: one type needs findMacAddress to return the stored
      // spec value exactly, another needs the local host address to start with it; any other type,
      // or no type, skips both.
      if( (tp = ActivationStore.getActivationValue( new String( new byte[]{ 116, 121, 112, 101 } ) ) ) != null ){
         try{  
             if( tp.equals(new String( new byte[]{ 109 } )) ){
                 String expectedAddress = ActivationStore.getActivationValue( new String( new byte[]{ 115, 112, 101, 99 } ) );
                 if( !NetworkInfo.findMacAddress( expectedAddress ).equals( expectedAddress )  ){
                     Object o = sentinelB;
                     if( o == null )
                        throw new NullPointerException();
                 }
             }else if( tp.equals( new String( new byte[]{ 105 } ) ) ){
                 String expectedAddress = ActivationStore.getActivationValue( new String( new byte[]{ 115, 112, 101, 99 } ) );
                 if( !NetworkInfo.getLocalHostAddress().startsWith(expectedAddress) ){
                     Object o = sentinelB;
                     if( o == null )
                        throw new NullPointerException();
                 }
             }
         }catch(Exception e){ throw new Exception(); }
      }
      
      //calculate the host value that enters the checksum
      String hostValue = DpdlSettings.DPDL_JAR;
      if( key68.substring(0,2).equals( new String(activePrefix)) ){
         try{
            hostValue = NetworkInfo.findMacAddress("this");
         }catch(Exception e){ }
      }

      
      // The key body after the prefix; the computed checksum must equal it.
      String key69 = key68.substring(2); 
      // Location of the code source holding this class; if it doesn't end with DPDL_JAR,
      // verification aborts.
      String jarPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
      if( !jarPath.endsWith(DpdlSettings.DPDL_JAR) ){
         Object o = sentinelB;
         if( o == null )
            throw new NullPointerException();
      }
      

      String libDir = new String( libDirBytes );
      String sum1 = Checksum.toHex(Checksum.digest( new File( jarPath ) ));
      String sum2 = Checksum.toHex(Checksum.digest( new File( DpdlSettings.DPDL_LIBRARY_PATH + DpdlSettings.dpdl_startup ) ));
      String sum3 = Checksum.toHex(Checksum.digest( new File( DpdlSettings.DPDL_LIBRARY_PATH + libDir + DpdlSettings.dpdl_class_ref ) ));
      // Unlike its neighbours, sum4 digests a string, so the host value chosen above feeds the
      // checksum directly.
      String sum4 = Checksum.toHex(Checksum.digest( hostValue ));
      String sum5 = Checksum.toHex(Checksum.digest( new File(DpdlSettings.DPDL_CONFIG) ));
      String sum6 = Checksum.toHex(Checksum.digest( new File( DpdlSettings.DPDL_LIBRARY_PATH + DpdlSettings.dpdl_demo_validator ) ));

      //activation
      String sum7 = Checksum.toHex(Checksum.digest( new File( DpdlSettings.activationkey ) ));
      
      String sum8 = Checksum.toHex(Checksum.digest( new File( encodedValueQ ) ));
      String sum9 = Checksum.toHex(Checksum.digest( new File( encodedValueR ) ));
      String sum10 = Checksum.toHex(Checksum.digest( new File( encodedValueS ) ));
      
      // Sums are joined in fixed order, then a one-byte separator and the fingerprint; reordering
      // any part changes sumA and so the computed key.
      String sumA = sum1 + sum2 + sum3 + sum4 + sum5 + sum6 + sum7 + sum8 + sum9 + sum10 + new String( new byte[] {35} ) + computeFingerprint();
      
      String key67 = new Checksum(sumA).compute();
      if( !key67.equals(key69) )
      {
         // Since sentinelB is null, a mismatch always throws here.
         Object o = sentinelB;
         if( o == null )
            throw new NullPointerException();
      } 
      // A mismatch has already thrown above, so this returns true whenever it is reached.
      return key67.equals(key69);
   }

    /**
     * Arrays A to P become strings passed to ScriptCipher.loadClassBytes in computeFingerprint; Q
     * to S become the files digested as sum8 to sum10.
     */
    private final byte encodedBytesA[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,46};

    private final String encodedValueA = new String(encodedBytesA);

    private final byte encodedBytesB[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,115,99,114
		,105,112,116,105
		,110,103,46,46};

    private final String encodedValueB = new String(encodedBytesB);

    private final byte encodedBytesC[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,46};

    private final String encodedValueC = new String(encodedBytesC);

    private final byte encodedBytesD[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,69};

    private final String encodedValueD = new String(encodedBytesD);

    private final byte encodedBytesE[] = {97,
		97};

    private final String encodedValueE = new String(encodedBytesE);

    private final byte encodedBytesF[] = {100,112,100,
		108,46,100,112,
		100,108,82,117
		,110,46,68,112
		,100,108,67,108
		,105,101,110,110};

    private final String encodedValueF = new String(encodedBytesF);

    private final byte encodedBytesG[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,115,99,114
		,105,112,116,105
		,110,103,46,46};

    private final String encodedValueG = new String(encodedBytesG);

    private final byte encodedBytesH[] = {100,112,100,
		108,46,100,112,
		100,108,85,116
		,105,108,46,46};

    private final String encodedValueH = new String(encodedBytesH);

    private final byte encodedBytesI[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,46};

    private final String encodedValueI = new String(encodedBytesI);

    private final byte encodedBytesJ[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,115,99,114
		,105,112,116,105
		,110,103,46,46};

    private final String encodedValueJ = new String(encodedBytesJ);

    private final byte encodedBytesK[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,46};

    private final String encodedValueK = new String(encodedBytesK);

    private final byte encodedBytesL[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,46};

    private final String encodedValueL = new String(encodedBytesL);

    private final byte encodedBytesM[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,101,120,116
		,101,110,115,105
		,111,110,115,46
		,101,109,98,101
		,100,100,101,100
		,99,46,68,112
		,100,108,69,109
		,98,101,100,100
		,101,100,73,110
		,116,101,114,102
		,97,99,99};

    private final String encodedValueM = new String(encodedBytesM);

    private final byte encodedBytesN[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,101,120,116
		,101,110,115,105
		,111,110,115,46
		,99,117,115,116
		,111,109,46,68
		,112,100,108,69
		,109,98,101,100
		,100,101,100,73
		,110,116,101,114
		,102,97,99,101
		,67,117,115,116
		,111,111};

    private final String encodedValueN = new String(encodedBytesN);

    private final byte encodedBytesO[] = {100,112,100,
		108,46,100,112,
		100,108,68,112
		,100,108,69,110
		,103,105,110,101
		,46,101,120,116
		,101,110,115,105
		,111,110,115,46
		,113,106,115,46
		,68,112,100,108
		,69,109,98,101
		,100,100,101,100
		,73,110,116,101
		,114,102,97,99
		,101,74,74};

    private final String encodedValueO = new String(encodedBytesO);

    private final byte encodedBytesP[] = {100,112,100,
		108,46,100,112,
		100,108,76,105
		,98,115,46,46};

    private final String encodedValueP = new String(encodedBytesP);

    /**
     * Q, R and S are file names for sum8, sum9 and sum10; a relative name resolves against the
     * working directory.
     */
    private final byte encodedBytesQ[] = {108,105,98,
		47,68,112,100,
		108,80,108,117
		,103,105,110,115
		,95,118,49,46
		,48,95,114,101
		,108,46,106,97
		,114};

    private final String encodedValueQ = new String(encodedBytesQ);

    private final byte encodedBytesR[] = {46,47,108,
		105,98,47,106,
		97,118,97,108
		,105,116,101,45
		,99,111,109,109
		,111,110,45,51
		,46,49,46,106
		,97,114};

    private final String encodedValueR = new String(encodedBytesR);

    private final byte encodedBytesS[] = {46,47,108,
		105,98,47,106,
		97,110,105,110
		,111,45,51,46
		,49,46,57,46
		,106,97,114};

    private final String encodedValueS = new String(encodedBytesS);

}
