/*
 * Pairs a byte array, set by its ByteSequence, with that owning sequence.
 */
package dpdl.dpdlDpdlEngine;

final class ByteCursor {
   private ByteSequence owner;
   byte[] bytes;
   public ByteCursor(ByteSequence owner){
      this.owner = owner;
   }
}
