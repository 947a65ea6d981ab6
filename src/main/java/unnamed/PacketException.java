package unnamed;

final class PacketException extends StoreException {
	private NodePointer source;

	PacketException(NodePointer paramNodePointer, String paramString, Exception paramException)
	{
		super(paramString, paramException, paramNodePointer.offset, paramNodePointer.length);
		this.source = paramNodePointer;
	}
}
