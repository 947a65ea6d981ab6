package unnamed;

/**
 * The place of a node in a packet: byte offset and length.
 */
final class NodePointer {
    int offset;
    int length;
}
