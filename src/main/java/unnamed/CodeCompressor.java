/*
 * Packs a string into LZW codes of growing width and stores the bit stream as printable chars, 15
 * bits per char, and unpacks it again. encodeLzw maps each string it has seen to a code. It starts
 * new codes at 3, because 0 and 1 introduce a literal 8-bit or 16-bit char and 2 ends the stream.
 * decodeLzw rebuilds the same table as a list indexed by code. Both sides must change code width
 * at the same step: each keeps an enlargeIn countdown, and when it reaches zero it is set to
 * 2^numBits and one bit is added. Codes are written least significant bit first, while bits fill
 * each output char from its top.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
* 
* <p>A simple string compressor.</p>
* 
*/

public final class CodeCompressor
{ 
     /** Alphabet table; not referenced by the codec. */
     private static final char[] LZW_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
     
     /** Alphabet table; not referenced by the codec. */
     private static final char[] SC_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-$".toCharArray();     
     
     /**
     * Encode <CODE>data</CODE> using LZW compression.
     * Each output character carries 15 bits, offset by 32.
     *
     * @param data the String to reduce
     * @return the String, reduced, followed by a space; null for null input
     */
     public static String encodeLzw(String data)
     {
          if (data == null)
          {
               return null;
          }
          String result;
          // Empty input skips coding entirely, so an empty string encodes to the lone trailing
          // space, which decodeLzw maps back to an empty string through its length check.
          if (data.isEmpty())
          {
               result = "";
          }
          else
          {
               // dictionary gives every string seen so far its code. dictionaryToCreate holds
               // single chars that already own a code but have not yet been written as a literal,
               // so the decoder does not know them yet.
               HashMap<String, Integer> dictionary = new HashMap<>(256, 0.5F);
               HashSet<String> dictionaryToCreate = new HashSet<>(256, 0.5F);
               String w = "";
               // Width and countdown start at 2 bits with 2 steps left. The first literal uses up
               // both steps, so from then on the encoder writes 3-bit codes with 4 steps left,
               // which is the state decodeLzw starts from.
               int enlargeIn = 2;
               int dictSize = 3;
               int numBits = 2;
               StringBuilder out = new StringBuilder(data.length() >>> 1);
               // bitBuffer collects bits until it holds 15, and bitPosition is the number already
               // in it, 0 to 14. Each write shifts in one bit. If the buffer was at 14, it is
               // emitted plus 32, so every output char lies between 32 and 32799, and an empty
               // buffer starts.
               int bitBuffer = 0;
               int bitPosition = 0;
               int length = data.length();
               for (int k = 0; k < length; k++)
               {
                    String c = String.valueOf(data.charAt(k));
                    // A char gets its code the first time it is seen, before it is written, so wc
                    // lookups treat it as known. Its entry in dictionaryToCreate makes its first
                    // write a literal instead of that code.
                    if (!dictionary.containsKey(c))
                    {
                         dictionary.put(c, dictSize++);
                         dictionaryToCreate.add(c);
                    }
                    String wc = w + c;
                    // Greedy LZW step: w keeps growing while the longer string already has a code;
                    // otherwise w is written and wc is registered.
                    if (dictionary.containsKey(wc))
                    {
                         w = wc;
                    }
                    else
                    {
                         // w is a single char the decoder has not seen yet, so it is sent as a
                         // marker plus the raw char instead of its code.
                         if (dictionaryToCreate.contains(w))
                         {
                              // Chars below 256 use the short form. For 'a' (97) this writes
                              // numBits zero bits and then 97 least significant bit first:
                              // 1,0,0,0,0,1,1,0.
                              int value = w.charAt(0);
                              if (value < 256)
                              {
                                   // marker 0 followed by an 8-bit character
                                   for (int j = 0; j < numBits; j++)
                                   {
                                        // Shifting alone leaves the new low bit clear, so each
                                        // pass writes one 0 bit of the marker.
                                        bitBuffer <<= 1;
                                        if (bitPosition == 14)
                                        {
                                             bitPosition = 0;
                                             out.append((char) (bitBuffer + 32));
                                             bitBuffer = 0;
                                        }
                                        else
                                        {
                                             bitPosition++;
                                        }
                                   }
                                   for (int j = 0; j < 8; j++)
                                   {
                                        bitBuffer = bitBuffer << 1 | value & 1;
                                        if (bitPosition == 14)
                                        {
                                             bitPosition = 0;
                                             out.append((char) (bitBuffer + 32));
                                             bitBuffer = 0;
                                        }
                                        else
                                        {
                                             bitPosition++;
                                        }
                                        value >>= 1;
                                   }
                              }
                              else
                              {
                                   // marker 1 followed by a 16-bit character
                                   int marker = 1;
                                   // Marker code 1 is written least significant bit first over
                                   // numBits bits: a 1 first, then zeros.
                                   for (int j = 0; j < numBits; j++)
                                   {
                                        bitBuffer = bitBuffer << 1 | marker;
                                        if (bitPosition == 14)
                                        {
                                             bitPosition = 0;
                                             out.append((char) (bitBuffer + 32));
                                             bitBuffer = 0;
                                        }
                                        else
                                        {
                                             bitPosition++;
                                        }
                                        marker = 0;
                                   }
                                   for (int j = 0; j < 16; j++)
                                   {
                                        bitBuffer = bitBuffer << 1 | value & 1;
                                        if (bitPosition == 14)
                                        {
                                             bitPosition = 0;
                                             out.append((char) (bitBuffer + 32));
                                             bitBuffer = 0;
                                        }
                                        else
                                        {
                                             bitPosition++;
                                        }
                                        value >>= 1;
                                   }
                              }
                              // A literal takes one countdown step for the char's own code, and
                              // the step below takes another for wc, so each new char costs two.
                              // For "ab", 'a' goes out as a literal: enlargeIn drops from 2 to 1
                              // here and from 1 to 0 below. numBits then becomes 3 with enlargeIn
                              // 4, and 'b' is later written with a 3-bit marker.
                              if (--enlargeIn == 0)
                              {
                                   enlargeIn = 1 << numBits++;
                              }
                              // Once written, the char is known to the decoder, so later writes of
                              // w use its code.
                              dictionaryToCreate.remove(w);
                         }
                         else
                         {
                              // w is already known to the decoder, so its code is written in
                              // numBits bits, least significant first.
                              int value = dictionary.get(w);
                              for (int j = 0; j < numBits; j++)
                              {
                                   bitBuffer = bitBuffer << 1 | value & 1;
                                   if (bitPosition == 14)
                                   {
                                        bitPosition = 0;
                                        out.append((char) (bitBuffer + 32));
                                        bitBuffer = 0;
                                   }
                                   else
                                   {
                                        bitPosition++;
                                   }
                                   value >>= 1;
                              }
                         }
                         if (--enlargeIn == 0)
                         {
                              enlargeIn = 1 << numBits++;
                         }
                         // wc takes the next code; the decoder derives the same entry from w and
                         // the first char of the string that follows. Scanning restarts from c,
                         // which has a code by now.
                         dictionary.put(wc, dictSize++);
                         w = c;
                    }
               }
               // w still holds the last unwritten string. It is written the same way as inside the
               // loop, but no new entry is registered, since nothing follows it.
               if (!w.isEmpty())
               {
                    if (dictionaryToCreate.contains(w))
                    {
                         if (w.charAt(0) < 256)
                         {
                              for (int j = 0; j < numBits; j++)
                              {
                                   bitBuffer <<= 1;
                                   if (bitPosition == 14)
                                   {
                                        bitPosition = 0;
                                        out.append((char) (bitBuffer + 32));
                                        bitBuffer = 0;
                                   }
                                   else
                                   {
                                        bitPosition++;
                                   }
                              }
                              int value = w.charAt(0);
                              for (int j = 0; j < 8; j++)
                              {
                                   bitBuffer = bitBuffer << 1 | value & 1;
                                   if (bitPosition == 14)
                                   {
                                        bitPosition = 0;
                                        out.append((char) (bitBuffer + 32));
                                        bitBuffer = 0;
                                   }
                                   else
                                   {
                                        bitPosition++;
                                   }
                                   value >>= 1;
                              }
                         }
                         else
                         {
                              int marker = 1;
                              for (int j = 0; j < numBits; j++)
                              {
                                   bitBuffer = bitBuffer << 1 | marker;
                                   if (bitPosition == 14)
                                   {
                                        bitPosition = 0;
                                        out.append((char) (bitBuffer + 32));
                                        bitBuffer = 0;
                                   }
                                   else
                                   {
                                        bitPosition++;
                                   }
                                   marker = 0;
                              }
                              int value = w.charAt(0);
                              for (int j = 0; j < 16; j++)
                              {
                                   bitBuffer = bitBuffer << 1 | value & 1;
                                   if (bitPosition == 14)
                                   {
                                        bitPosition = 0;
                                        out.append((char) (bitBuffer + 32));
                                        bitBuffer = 0;
                                   }
                                   else
                                   {
                                        bitPosition++;
                                   }
                                   value >>= 1;
                              }
                         }
                         dictionaryToCreate.remove(w);
                    }
                    else
                    {
                         int value = dictionary.get(w);
                         for (int j = 0; j < numBits; j++)
                         {
                              bitBuffer = bitBuffer << 1 | value & 1;
                              if (bitPosition == 14)
                              {
                                   bitPosition = 0;
                                   out.append((char) (bitBuffer + 32));
                                   bitBuffer = 0;
                              }
                              else
                              {
                                   bitPosition++;
                              }
                              value >>= 1;
                         }
                    }
               }
               // end-of-stream code 2
               int value = 2;
               // Code 2 ends the stream and uses the current width. For "ab" the width is 3, so
               // the stream totals 2+8+3+8+3 = 24 bits.
               for (int j = 0; j < numBits; j++)
               {
                    bitBuffer = bitBuffer << 1 | value & 1;
                    if (bitPosition == 14)
                    {
                         bitPosition = 0;
                         out.append((char) (bitBuffer + 32));
                         bitBuffer = 0;
                    }
                    else
                    {
                         bitPosition++;
                    }
                    value >>= 1;
               }
               // flush the last partial character
               while (true)
               {
                    // Pads with zero bits until the buffer holds 15, then emits it. For "ab", 15
                    // of the 24 bits are already out and 9 remain, so 6 zeros are added. If the
                    // buffer is empty at this point, a whole zero char, a space, is still written.
                    bitBuffer <<= 1;
                    if (bitPosition == 14)
                    {
                         out.append((char) (bitBuffer + 32));
                         break;
                    }
                    bitPosition++;
               }
               result = out.toString();
          }
          // decodeLzw loads a further char each time it finishes one, including after the last
          // packed char; this space, value 0 after the offset, is what it loads then.
          return result + " "; // a trailing space is always appended
     }
     
     /**
     * Decompress LZW-encoded <CODE>data</CODE>.
     * 
     * @param data the LZW data
     * @return the original un-encoded String, or "" if the data is invalid
     */
     public static String decodeLzw(String data)
     {
          if (data == null)
          {
               return null;
          }
          // encodeLzw("") gives a lone space; no shorter data than two chars holds a code.
          if (data.length() <= 1)
          {
               return "";
          }
          int length = data.length();
          // The list index is the code. Codes 0 to 2 get placeholder strings, so the first char
          // learned lands at index 3, matching the encoder's first code.
          ArrayList<String> dictionary = new ArrayList<>();
          // These are the encoder's width and countdown right after its first literal, since the
          // first code, read below, must be such a literal.
          int enlargeIn = 4;
          int dictSize = 4;
          int numBits = 3;
          // position masks the next bit to read in the current char, starting at bit 14, the top
          // of the 15 data bits. value is the current char minus the offset 32, and index points
          // at the next char to load.
          int position = 16384;
          int index = 1;
          StringBuilder out = new StringBuilder(length);
          char value = (char) (data.charAt(0) - 32);
          for (char k = 0; k < 3; k++)
          {
               dictionary.add(k, String.valueOf(k));
          }
          char bits = 0;
          int power = 0;
          // The first code is read with 2 bits, the encoder's starting width. Only 2 of the char's
          // 15 bits are used, so no new char is needed yet.
          while (power != 2)
          {
               // -bit >>> 31 turns a masked bit into 0 or 1: bit is zero or a positive power of
               // two, so its negation is 0 or has the sign bit set. For example, bit 4096 gives 1.
               // The result goes to bit power, rebuilding the code least significant bit first.
               int bit = value & position;
               position >>= 1;
               bits |= -bit >>> 31 << power++;
          }
          String entry;
          switch (bits)
          {
               case 0:
               {
                    // For marker 0, bits is still 0, so the 8 char bits can be ORed straight into
                    // it.
                    int n = 0;
                    while (n != 8)
                    {
                         int bit = value & position;
                         // After the lowest bit of a char the mask reaches 0; the mask is reset to
                         // bit 14 and the next char is loaded.
                         if ((position >>= 1) == 0)
                         {
                              position = 16384;
                              value = (char) (data.charAt(index++) - 32);
                         }
                         bits |= -bit >>> 31 << n++;
                    }
                    entry = String.valueOf(bits);
                    break;
               }
               case 1:
               {
                    char ch = 0;
                    int n = 0;
                    while (n != 16)
                    {
                         int bit = value & position;
                         if ((position >>= 1) == 0)
                         {
                              position = 16384;
                              value = (char) (data.charAt(index++) - 32);
                         }
                         ch |= -bit >>> 31 << n++;
                    }
                    entry = String.valueOf(ch);
                    break;
               }
               // A first code of 2 or 3 is not a literal, so the data is taken as invalid.
               default:
                    return "";
          }
          // The first char becomes code 3 and also the previous string w for the main loop.
          dictionary.add(entry);
          String w = entry;
          out.append(w);
          // Each pass reads one code at the current width; the loop ends at end code 2.
          while (index <= length)
          {
               int code = 0;
               int bitCount = numBits;
               int n = 0;
               while (n != bitCount)
               {
                    int bit = value & position;
                    if ((position >>= 1) == 0)
                    {
                         position = 16384;
                         value = (char) (data.charAt(index++) - 32);
                    }
                    code |= -bit >>> 31 << n++;
               }
               switch (code)
               {
                    case 0:
                    {
                         char ch = 0;
                         int m = 0;
                         while (m != 8)
                         {
                              int bit = value & position;
                              if ((position >>= 1) == 0)
                              {
                                   position = 16384;
                                   value = (char) (data.charAt(index++) - 32);
                              }
                              ch |= -bit >>> 31 << m++;
                         }
                         dictionary.add(String.valueOf(ch));
                         // A literal code is replaced by the index of the entry just added, so the
                         // lookup below treats it like any stored code. It also uses a countdown
                         // step, as on the encoder side.
                         code = dictSize++;
                         enlargeIn--;
                         break;
                    }
                    case 1:
                    {
                         char ch = 0;
                         int m = 0;
                         while (m != 16)
                         {
                              int bit = value & position;
                              if ((position >>= 1) == 0)
                              {
                                   position = 16384;
                                   value = (char) (data.charAt(index++) - 32);
                              }
                              ch |= -bit >>> 31 << m++;
                         }
                         dictionary.add(String.valueOf(ch));
                         code = dictSize++;
                         enlargeIn--;
                         break;
                    }
                    case 2:
                         return out.toString();
                    default:
                         break;
               }
               // This check matches the encoder's extra decrement after a literal. Without it the
               // reader would fall one width change behind and misread every later code.
               if (enlargeIn == 0)
               {
                    enlargeIn = 1 << numBits;
                    numBits++;
               }
               String current;
               if (code < dictionary.size() && dictionary.get(code) != null)
               {
                    current = dictionary.get(code);
               }
               else
               {
                    // The only unknown code allowed is the one being created at this step, which
                    // happens when the encoder used wc at once. That string is w plus its own
                    // first char, so w "ab" gives "aba". Any other unknown code means corrupt
                    // data.
                    if (code != dictSize)
                    {
                         return "";
                    }
                    current = w + w.charAt(0);
               }
               out.append(current);
               // Adds the entry the encoder registered at this step: the previous string plus the
               // first char of the current one.
               dictionary.add(w + current.charAt(0));
               dictSize++;
               enlargeIn--;
               w = current;
               if (enlargeIn == 0)
               {
                    enlargeIn = 1 << numBits;
                    numBits++;
               }
          }
          return "";
     }
}
