/*
 * A StoreException that carries the offset and length of the NodePointer that caused it.
 */
package unnamed;

final class PacketException extends StoreException {
	private NodePointer source;

	PacketException(NodePointer source, String message, Exception cause)
	{
		super(message, cause, source.offset, source.length);
		this.source = source;
	}
}
