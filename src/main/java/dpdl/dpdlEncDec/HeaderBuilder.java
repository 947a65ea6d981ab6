package dpdl.dpdlEncDec;

/*
 * HeaderBuilder generates the metadata header for Dpdl packets.
 * Contains the prefix, timestamp, version, active module, script and chunk offsets.
 */
public final class HeaderBuilder extends DpdlEngineBase {

	// Header buffer
	public static byte[] header; 
	
	// Data source reference
	private DataStore source;
	
	// Cached service name
	String serviceName;
	/**
	 * header is static, so every instance reads and writes the same buffer.
	 */
	private int size = headerSize;
	private byte kind=kindMarker;

	/*
	 * Constructor with DataStore reference.
	 */
	public HeaderBuilder(DataStore source){
		// Leaves the shared header buffer untouched.
		this.source=source;
	}
	
	/*
	 * Primary constructor for PacketEncoder integration.
	 * Creates header with service name but defers building.
	 */
	public HeaderBuilder(String serviceName){
		// Replaces the shared static buffer with a fresh 100-byte array. Bytes written through
		// earlier instances are dropped.
		this.serviceName = serviceName;
		this.header =new byte[DpdlEngineBase.headerBufferSize];
	}
}
