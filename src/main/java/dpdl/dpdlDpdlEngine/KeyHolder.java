package dpdl.dpdlDpdlEngine;

/**
 * Holds the embedded public-key data.
 *
 */
public final class KeyHolder{
  /**
   * Appended after the public key bytes when signatures are checked.
   */
  private static byte[] embeddedKeyData = "KEY_DATA_PLACEHOLDER".getBytes();

   public static byte[] getEmbeddedKeyData() { return embeddedKeyData; }

   
}
