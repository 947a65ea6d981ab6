package dpdl.dpdlDpdlEngine;

public final class ByteSequence {
   private byte[] bytes;
   private int length = 0;
   private ByteCursor cursor;
   
   /**
    * A null array throws here when its length is read.
    */
   public ByteSequence( byte[] bytes ){
      this.bytes = bytes;
      length = bytes.length;
      // the cursor shares the array, it is not copied
      cursor = new ByteCursor(this);
      cursor.bytes = bytes;
   }
   /**
    * This constructor leaves length at 0 and cursor null.
    */
   public ByteSequence(){
      bytes = new byte[2];
      bytes[0] = (byte)0x99;
   }
}
