package dpdl.dpdlEncDec;

/*
 * HeaderEncoder builds the flag block of Dpdl packets:
 * the data marker, the flag mode and the flagged indices.
 */
public final class HeaderEncoder extends DpdlEngineBase{
    
    // Keep the length of the key buffer
    private int keyLength=keyBufferSize;
   
    // Data source reference
    private DataStore source;
    
    // Base engine reference
    private PacketEncoder engine;
    
    // Data marker byte
    private byte tag = dataMarker;
    
    // Flag block buffer
    public byte[] bytes = new byte[keyBufferSize]; // Flags + all values
    
    /*
     * Constructor with DataStore reference.
     */
    public HeaderEncoder(DataStore source) {
        // With this constructor, bytes stays all zero and no marker is written.
        this.source = source;
    }
    
    /*
     * Primary constructor for PacketEncoder integration.
     * Builds header with flag indices for editable Dpdl fields.
     * 
     * @param engine Parent encoder engine
     * @param useFlags Whether to include flag block
     */
    public HeaderEncoder(PacketEncoder engine, boolean useFlags) {
        // Byte 0 holds dataMarker and byte 1 the mode. In flagged mode the indices start at byte
        // 2. With the 20-byte buffer at most 18 indices fit, and more throw
        // ArrayIndexOutOfBoundsException.
        this.engine = engine;
        
        // Initialize with data marker
        this.bytes[0] = dataMarker;
        
        // Set flag mode
        this.bytes[1] = useFlags ? flagMarker : flagSet;
        
        // Without flags, every byte after the mode byte stays zero.
        if (this.bytes[1] == flagMarker) {  
            // Copy flag indices from compiled Dpdl
            int[] indices = engine.indices;
            int index = 2;
            
            for (int i = 0; i < indices.length; i++) {
                // Only the low 8 bits are kept; for example, index 300 is stored as 44.
                this.bytes[index] = (byte)indices[i];
                index++;
            }
            
           
            
            // Update header with flag count
            engine.packetBuilder.encoder.header.header[9] = (byte)indices.length;
            this.keyLength = (byte)indices.length;
        }
    }
}
