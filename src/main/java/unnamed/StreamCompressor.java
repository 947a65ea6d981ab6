/*
 * Compresses a byte stream into blocks that mix literal bytes, run-length codes and back
 * references, and expands them again, using buffers and a hash table held per instance. setStreams
 * must be called first; compress and decompress then run through the whole input stream and write
 * to the output stream. compress reads chunks of readChunkSize bytes and packs each one on its
 * own. For each chunk it writes a two-byte header and the data, falling back to the raw chunk when
 * packing does not pay. A zero header ends the stream, and decompress reads headers up to it,
 * expanding packed blocks and copying stored ones through.
 */
package unnamed;

import dpdl.dpdlEncDec.DpdlEngineBase;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class StreamCompressor extends DpdlEngineBase
{ 
	/** Number of hash table entries. */
	private static final int hashSize = 4096 * formatRevision;
	
	/** Size of one input block. */
	private static final int readChunkSize = 16384 * formatRevision;
	
	/**
	 * Sizes inBuffer, the buffer that holds a packed block during decompress.
	 */
	private static final int outChunkSize = 16384 * formatRevision;
	
	/** Packed (or unpacked) block data. */
	private byte[] packBuffer;
	
	/** Raw block data. */
	private byte[] inBuffer;
	
	/** Last source position for each hash value. */
	private int[] hashTable;
	
	/**
	 * Set by setStreams; compress and decompress read and write only through these two streams.
	 */
	private ByteArrayInputStream input;
	
	private ByteArrayOutputStream output;
	
	/**
	 * What the input reported as available at the start of the last compress or decompress.
	 */
	private long inputAvailable;
	
	/**
	 * compress adds up the raw bytes it reads; decompress adds a per-block count derived from each
	 * header.
	 */
	private long bytesProcessed;
	
	private boolean endReached;
	
	// Ctor.
	public StreamCompressor()
	{
		super();	
		
		// Each instance has its own buffers. compress reads raw data into inBuffer and packs
		// into packBuffer; decompress uses them the other way round.
		packBuffer = new byte[StreamCompressor.readChunkSize];
		inBuffer = new byte[StreamCompressor.outChunkSize];
		// Zeroed again at the start of each compress call, so hash entries never carry over
		// between calls.
		hashTable = new int[StreamCompressor.hashSize];
		endReached = false;
		inputAvailable = 0;
	}
   
	
	/**
	 * Only the input is checked, and a null input is just logged. compress then fails at its first
	 * use of it, prints the exception and writes nothing. decompress reads a null input as an
	 * immediate end of stream.
	 */
	public final void setStreams(ByteArrayInputStream iStream, ByteArrayOutputStream oStream)
	{
	    input = iStream;
	    output = oStream;

	    if(null == input)
	    {
	        DpdlLogger.log("Inputstream is NULL");
	    }
	}

	/** 
	* Compresses the input stream into the output stream, block by block.
	* Each block starts with a 16-bit size (low byte first); a negative size
	* marks a stored block. The stream ends with a zero size.
	*/
	public final int compress()
	{
	    int targetPos = 0,
	        st, 
	        chunkSize;
	        
	    char c = 0,
	         first,
	         second,
	         third;

	    byte val;

	    short res = 0;

	    // Blocks are packed independently (matches are checked against the current chunk only), so
	    // each block can be expanded on its own.
	    bytesProcessed = 0;
	    for(int i = 0; i < hashTable.length; hashTable[i++] = 0);
	    
	    try
	    {
	        
	        inputAvailable = input.available();
	        // read returns -1 at the end of input, which also ends the loop.
	        while((chunkSize = input.read(inBuffer, 0, StreamCompressor.readChunkSize)) > 0)
	        {
	            bytesProcessed += chunkSize;
	            
	            // packStopPos leaves 0x30 bytes of room. A flag group holds at most 16 items of at
	            // most 3 bytes, so a group starting at or below it cannot run past the chunk size,
	            // which packBuffer can hold.
	            int length = chunkSize,
	                start = 0,
	                stop = length,
	                packFlagMask = 0,
	                packStopPos = chunkSize - 0x30 - 1,
	                usedSize = 0;
	                
	            int i = start;

	            // c gathers one flag bit per item, 1 for a packed code and 0 for a literal. The
	            // first two bytes are reserved for the first group's flag word, whose position is
	            // usedSize.
	            c = 0; // pack flag
	            targetPos = 2; // pack offset
	            
	            if(length <= 0x12)
	            {
	                // at most 18 bytes -> we won't bother!
	                System.arraycopy(inBuffer, 0, packBuffer, 0, length);
	                // A stored block is marked by its negated length, so a 10-byte chunk gets the
	                // header -10, written as 0xF6 0xFF.
	                res = (short)-length;
	            }
	            else
	            {
	                packStatus: 
	                {
	                    // mod masks the hash fold into the table's index range.
	                    int hsh,
	                        n,
	                        q,
	                        mod = StreamCompressor.hashSize - 2;
	                        
	                    while(i < stop)
	                    {
	                        // On every 17th pass, after 16 items, the finished flag word is stored
	                        // low byte first, a new group starts at targetPos and the size is
	                        // checked. The last group is written after the loop.
	                        if( packFlagMask++ == 0x10 )
	                        {
	                            // demarkate current flag group                    
	                            packBuffer[usedSize] = (byte)c;
	                            packBuffer[usedSize + 1] = (byte)(c >> 8);
	                            usedSize = targetPos;
	                            packFlagMask = 1;
	                            targetPos += 2;
	                            
	                            // size check
	                            if(targetPos > packStopPos)
	                            {
	                                // fallback
	                                System.arraycopy(inBuffer, 0, packBuffer, 0, length);
	                                res = (short)-length;
	                                break packStatus;
	                            } 
	                        } // if
	                        
	                        // st marks where this item starts. i advances past the first byte and
	                        // then over equal bytes, at most 4114 in all. That is the longest run
	                        // the long form holds: 19 plus a 12-bit count of 4095.
	                        st = i;
	                        // Shifting c for each item keeps the newest item in bit 0; after 16
	                        // items the oldest is in bit 15, the bit decompress tests first.
	                        c <<= 1;
	                        
	                        // get next source byte
	                        val = inBuffer[i++];
	                        
	                        /*
	                        * Scan sequentially repeated bytes.
	                        */
	                        while((i < length) && (inBuffer[i] == val) && ((i - st) <  4114))
	                        {
	                            i++;
	                        }
	                        
	                        if((i - st) > 2)
	                        {
	                            // pack byte sequences
	                            c++;
	                            // A run of 3 to 18 takes two bytes: the count minus 3, whose high
	                            // nibble 0 marks a short run, then the byte. Five copies of 0x41
	                            // give 0x02 0x41.
	                            if((i - st) <= 0x12)
	                            {
	                                packBuffer[targetPos++] = (byte)(i - st - 3);
	                                packBuffer[targetPos++] = val;
	                                continue;
	                            }
	                            
	                            // Longer runs use high nibble 1, then the count minus 19 split
	                            // into its low nibble and the next byte, then the byte. A run of
	                            // 100 gives n 81, so 0x11 0x05 and the byte.
	                            n = i - st - 19;
	                            packBuffer[targetPos++] = (byte)(0x10 + (n & 0x0f));
	                            packBuffer[targetPos++] = (byte)(n >> 4);
	                            packBuffer[targetPos++] = val;
	                            continue;
	                        }
	                        
	                        // Runs of 1 or 2 bytes do not pay, so scanning starts over at st to
	                        // look for a back reference.
	                        i = st;
	                        
	                        // the hash needs at least 3 remaining bytes
	                        if((stop - i) > 2)
	                        {
	                            /*
	                            * Make a hash-fold of the next three bytes and store the
	                            * current source position in the hashTable entry.
	                            * Afterwards, check if the previous position is within range.
	                            */
	                            
	                            if(((first = (char)(inBuffer[i]) ) > 0xff))
	                            {
	                                // A byte cast to char sign-extends, so a negative byte becomes
	                                // 0xFFxx. Shifting the low byte to the top of a char and back
	                                // recovers it: -128 gives 0xFF80 and then 0x80.
	                                first = (char)((char)(first << 8) >> 8);
	                            }
	                            if((second = (char)(inBuffer[i + 1])) > 0xff)
	                            {
	                                second = (char)((char)(second << 8) >> 8);
	                            }
	                            if ((third = (char)(inBuffer[i + 2])) > 0xff)
	                            {
	                                third = (char)((char)(third << 8) >> 8);
	                            }
	                            
	                            // The fold mixes the three bytes into a table index. The slot's
	                            // old value is the last position that hashed there, and the
	                            // current position replaces it.
	                            n = (((first & 0x0f) << 8 | second) ^ (((first >> 4) | ((third << 4)))))  & mod;
	                            hsh = hashTable[n];
	                            hashTable[n] =  i;
	                            
	                            // n is the distance back to that position. An entry from an
	                            // earlier chunk can point at or after st; then q < st stops the
	                            // comparison at once and no match is taken.
	                            if((n = i - hsh) <= StreamCompressor.hashSize + 2 )
	                            {
	                                q = hsh;             
	                                // A match must end before st, so a copy in decompress never
	                                // reads bytes it is writing. Matches are capped at 271 bytes,
	                                // 16 plus one length byte.
	                                while((i < stop) && (q < st) && (inBuffer[q] == inBuffer[i]) && ((i - st) < 271))
	                                {
	                                    i++;
	                                    q++;
	                                }
	                                if((i - st) > 2)
	                                {
	                                    // pack hash sequences
	                                    n -= 3;
	                                    c++;
	                                    if ((i - st) <= 0x0f)
	                                    {
	                                        packBuffer[targetPos++] = (byte)(((i - st) << 4) + (n & 0x0f));
	                                        packBuffer[targetPos++] = (byte)(n >> 4); 
	                                        continue;
	                                    }
	        
	                                    
	                                    // Longer matches use high nibble 2, the offset in the low
	                                    // nibble and the next byte, then the length minus 16 in a
	                                    // third byte.
	                                    packBuffer[targetPos++] = (byte)(0x20 + (n & 0x0f));
	                                    packBuffer[targetPos++] = (byte)(n >> 4);
	                                    packBuffer[targetPos++] = (byte)((i - st) - 16);
	                                    continue;
	                                }
	                            }
	                        }
	                        
	                        // copy a literal byte
	                        packBuffer[targetPos++] = val;
	                        // No run or match was found: one byte is copied, and scanning resumes
	                        // right after it, undoing any advance of i made by the match scan.
	                        i = st + 1;
	                    }
	                    
	                    // Left-aligns the flags of a partly filled last group so its first item
	                    // still sits in bit 15; with 3 items, c shifts by 13.
	                    c = (char)(c << ((0x10 - packFlagMask)));
	                    packBuffer[usedSize] = (byte)c;
	                    packBuffer[usedSize + 1] = (byte)((short)c >> 8);
	                    // The packed size becomes the header, positive unlike a stored block's.
	                    res = (short)targetPos;
	                }
	            }
	            
	            // The header is written low byte first, then the block bytes; for a stored block
	            // the count is the negated header.
	            output.write((byte)res);
                output.write((byte)(res >> 8));
	            
	            if(res < 0)
	            {
	                res = (short)-res;
	            }
	            
	            output.write(packBuffer, 0, res);
	            
	            // A chunk shorter than readChunkSize is taken as the end of the input, so no
	            // further read is tried.
	            if(chunkSize != StreamCompressor.readChunkSize)
	            {
	                break;
	            }
	        } // while
	        
	        // write end-marker 0x0000
	        output.write((byte)(0));
	        output.write((byte)(0));

	    }    
	    catch(Exception e)
	    {
	        // Any exception is printed and ends the call, which still returns 1. The end marker is
	        // not written then.
	        System.err.println(e);
	    }  

		return 1;
	}
	
	// decomp
	public final void decompress()
	{
	    char c,
	         mask,
	         highNibble,
	         lowNibble;
	         
	    int i,
	        st;
	         
	    int count;
	    
	    short res;

	    bytesProcessed = 0;
	    
	    try
	    {
	        // A failure here is ignored; it only affects inputAvailable.
	        inputAvailable = input.available();
	    }
	    catch(Exception e)
	    {
	        // ignored
	    }
	    
	    // An exception while reading a block is logged and thrown on, so no garbage follows. The
	    // method returns only at an end marker or at end of input.
	    for( ; ; )
	    {
	        try
	        {
	            for( ; ; )
	            {
	                int lo = 0,
	                    hi = 0;
	                // Without an input both bytes stay 0, which reads as the end marker.
	                if(null != input)
	                {
	                    lo = input.read();
	                    hi = input.read();
	                }
	                else
	                {
	                    DpdlLogger.log("null stream");
	                }
	                
	                if(lo < 0 || hi < 0)
	                {
	                    // end of input without an end-marker
	                    break;
	                }
	                
	                // block size, low byte first; negative for a stored block
	                res = (short)(hi << 8 | lo);
	        
	                // A zero header is the end marker written by compress.
	                if(res == 0)
	                {
	                    break;
	                }
	                
	                count = 0;
	                // Stored block: the raw bytes go straight into packBuffer, which is written
	                // out with count as their length.
	                if(res < 0)
	                {
	                    count = -res;
	                    // Sizes are checked against the buffers before reading, so a bad header
	                    // raises an IOException instead of running past the buffer.
	                    if(count > packBuffer.length)
	                    {
	                        throw new IOException("Invalid block size: " + count);
	                    }
	                    // One read must return the whole block; fewer bytes count as truncation.
	                    if(input.read(packBuffer, 0, count) != count)
	                    {
	                        throw new IOException("Truncated block");
	                    }
	                }
	                else
	                {
	                    // Packed block: it is read into inBuffer and expanded into packBuffer.
	                    if(res > inBuffer.length)
	                    {
	                        throw new IOException("Invalid block size: " + res);
	                    }
	                    if(input.read(inBuffer, 0, res) != res)
	                    {
	                        throw new IOException("Truncated block");
	                    }
	                    
	                    c = 0; // pack flag
	                    mask = 0; // current flag bit
	                    st = 0; // current in-buffer pointer
	                    i = 0; // current out-buffer pointer
	                        
	                    try
	                    {
	                        while(st < res)
	                        {
	                            // mask walks down from bit 15. When it shifts to 0, all 16 items
	                            // of the group are done and the next two bytes are the new flag
	                            // word, low byte first. It starts at 0, so the first pass loads
	                            // the first word.
	                            if((mask >>= 1) == 0)
	                            {
	                                c = (char)((inBuffer[st + 1] & 0xff) << 8 | (inBuffer[st] & 0xff));
	                                st += 2;
	                                mask = 0x8000;
	                            }
	    
	                            // test
	                            if((c & mask) == 0)
	                            {
	                                // copy nonpacked byte
	                                packBuffer[i++] = inBuffer[st++];
	                                continue;
	                            }
	                            
	                            // The high nibble selects the code: 0 is a short run, 1 a long
	                            // run, 2 a long match, and 3 to 15 a short match of that many
	                            // bytes.
	                            highNibble = (char)(inBuffer[st] >>> 4);
	                            highNibble &= 0x0f;
	                            lowNibble = (char)(inBuffer[st++] & 0x0f);
	                            switch(highNibble)
	                            {
	                                // generate byte sequence 
	                                case 0:
	                                {
	                                    // For example, lowNibble 2 and fill byte 0x41 give five
	                                    // bytes.
	                                    int len = lowNibble + 3;
	                                    int q = i, e = len;
	                                    byte fill = inBuffer[st++];
	                                    while(e-- > 0)
	                                    {
	                                        packBuffer[q++] = (byte)(fill);
	                                    }
	                                    i += len;
	                                }
	                                break;
	                                
	                                case 1:
	                                {
	                                    // Long run: the 12-bit count plus 19, so 0x11 0x05 gives 1
	                                    // + 80 + 19 = 100 bytes.
	                                    int len = (char)(lowNibble + ((inBuffer[st++] & 0xff) << 4));
	                                    len += 19;
	                                    int q = i, e = len;
	                                    byte fill = inBuffer[st++];
	                                    while(e > 0)
	                                    {
	                                        packBuffer[q++] = (byte)(fill);
	                                        e--;
	                                    }
	                                    i += len;
	                                }
	                                break;
	                                
	                                case 2:
	                                {
	                                	// The offset was stored minus 3, so 3 is added back before
	                                	// the high bits; the length is the third byte plus 16.
	                                	int dist = lowNibble + 3;
	                                    dist += (inBuffer[st] & 0xff) << 4;
	                                    st++;
	                                    int len = (inBuffer[st] & 0xff) + 0x10;
	                                    st++;
	                                    System.arraycopy(packBuffer, i - dist, packBuffer, i, len);
	                                    i += len;
	                                }
	                                break;
	                                
	                                default:
	                                {
	                                    // Short match: same offset form, and the high nibble is
	                                    // the length. 0x55 0x02 copies 5 bytes from 5 + 3 + 32 =
	                                    // 40 back.
	                                    int dist = lowNibble + 3;
	                                    dist += (inBuffer[st] & 0xff) << 4;
	                                    st++;
	                                    // copy highNibble bytes
	                                    System.arraycopy(packBuffer, (i - dist), packBuffer, i, highNibble);
	                                    i += highNibble;
	                                }
	                            } // switch
	                        } // while
	                        
	                        // A code can read past the block's last byte without leaving inBuffer,
	                        // since older data is still there; st past res catches that case.
	                        if(st > res)
	                        {
	                            throw new ArrayIndexOutOfBoundsException(st);
	                        }
	                        
	                        count = i;
	                    } // try
	                    
	                    catch(ArrayIndexOutOfBoundsException err)
	                    {
	                        // The cause is kept inside the IOException, which the outer handler
	                        // wraps again.
	                        DpdlLogger.log("--> i" + 0);
	                        throw new IOException("Corrupt compressed block", err);
	                    }
	                } // else
	                
	                bytesProcessed += res+1;
	                if(count != 0)
	                {
	                    output.write(packBuffer, 0, count);
	                }
	            }
	        } // try outer
	        catch(Exception e)
	        {
	            System.err.println(e);
	            DpdlLogger.log("Failed to read Compressed Stream:" + e.getMessage());
	            e.printStackTrace();
	            // The failure leaves as an unchecked RuntimeException. Output written for earlier
	            // blocks stays, but nothing further is added and the flush below is skipped.
	            throw new RuntimeException(e);
	        }
	        
	        try
	        {
	            output.flush();
	        }
	        catch(IOException e)
	        {
	            // ignored
	        }
	        return;
	    }
	}
	
}
