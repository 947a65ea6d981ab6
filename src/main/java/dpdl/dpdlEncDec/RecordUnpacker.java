/*
 * Turns one packed row back into typed values, walking the fields in declared order with a running
 * byte offset. ChunkDecoder calls it once for each row it selects in decodeChunk. packRow also
 * borrows the buffer field to build rows for encoding, so packing and unpacking share one field
 * layout. Each row lands at the owner's current row cursor, so that index must stay inside the
 * target table's row array or the store throws.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ByteSequence;
import dpdl.dpdlDpdlEngine.ByteWrapper;
import dpdl.dpdlDpdlEngine.Type;

/**
 * Writes one packed row into owner.parent.tables[chunk].rows[owner.rowIndex], changing the owner's
 * currentChunk, rowIndex and dataLength. Each field is followed by one spare byte, as packRow
 * writes it.
 */
public final class RecordUnpacker
{
    /**
     * Supplies the field properties, the parent tables and the row cursor that unpackRow reads and
     * advances.
     */
    final ChunkDecoder owner;
    /**
     * Stays null until packRow allocates a fresh usedSize array for each row; unpackRow never
     * reads it.
     */
    byte[] buffer; // provide a buffer here!

    public RecordUnpacker(ChunkDecoder owner) // init the parser!
    {
        this.owner = owner;
        buffer = null;
    }

    /**
     * Unpack a row for a given chunk!
     * by default we will overwrite the current Table!
     *
     * @param packedData
     * @param chunkNumber
     */
    public final void unpackRow(byte[] packedData, int chunkNumber) { // convert to a Tuple (i.e., Row-record format)
        // Every store below indexes the tables through currentChunk, so it is set before the field
        // loop.
        owner.currentChunk = chunkNumber; // fetch the current chunk!
        int offset = 0;
        for (int i = 0; i < owner.properties.varCount; i++) {
            // One-byte fields hold the raw byte rather than text, and skip 2 bytes: the value plus
            // its spare byte. For example, byte 7 at offset 0 becomes Integer 7, and the next
            // field starts at offset 2. Bytes are signed, so a stored 200 reads back as -56.
            if (owner.properties.varSizes[i] == 1) {
                if (Type.isInt((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new Integer(packedData[offset]);
                    offset += 2;
                } else if (Type.isString((owner.properties.varTypes[i].type_))) {
                    char h[] = new char[1];
                    h[0] = (char) (packedData[offset]);
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new String(h);
                    offset += 2;
                } else if (Type.isChar((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new Character((char) (packedData[offset]));
                    offset += 2;
                } else if (Type.isLong((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new Long(packedData[offset]);
                    offset += 2;
                } else if (Type.isByte((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new ByteWrapper((packedData[offset]));
                    offset += 2;
                } else if (Type.isImage((owner.properties.varTypes[i].type_))) {
                }
            } else {
                // Wider fields hold text padded with zero bytes, which trim removes. For example,
                // a 4-byte int field holding "12" and two zeros parses to 12, and the offset moves
                // on by 5. An all-blank numeric field trims to "" and parseInt throws.
                if (Type.isInt((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new Integer(Integer.parseInt(readTrimmedString(packedData, offset, owner.properties.varSizes[i])));
                    offset += owner.properties.varSizes[i] + 1;
                } else if (Type.isString((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new String(readTrimmedString(packedData, offset, owner.properties.varSizes[i]));
                    offset += owner.properties.varSizes[i] + 1;
                } else if (Type.isLong((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new Long(Long.parseLong(readTrimmedString(packedData, offset, owner.properties.varSizes[i])));
                    offset += owner.properties.varSizes[i] + 1;
                } else if (Type.isByte((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new ByteWrapper(readBytes(packedData, offset, owner.properties.varSizes[i]));
                    offset += owner.properties.varSizes[i] + 1;
                } else if (Type.isImage((owner.properties.varTypes[i].type_))) {
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = new ByteSequence(readBytes(packedData, offset, owner.properties.varSizes[i]));
                    offset += owner.properties.varSizes[i] + 1;
                } else if (Type.isXml((owner.properties.varTypes[i].type_))) {
                    // Unlike Image, XML fields are stored as the bare byte array.
                    owner.parent.tables[owner.currentChunk].rows[owner.rowIndex].values[i] = readBytes(packedData, offset, owner.properties.varSizes[i]);
                    offset += owner.properties.varSizes[i] + 1;
                }
            }
        }
        // Advancing both counters after each row lets consecutive calls fill consecutive rows;
        // resetCounters zeroes them before each decode.
        owner.rowIndex++; // move pointer
        owner.parent.dataLength++; // increment row-table-size!
    }

    private static byte[] readBytes(byte[] buffer, int start, int length) { // wrapper!
        // Copies exactly length bytes, so start plus length past the buffer's end throws.
        byte h[] = new byte[length];
        System.arraycopy(buffer, start, h, 0, length);
        return h;
    }

    // String read from data-leaflet
    private static String readTrimmedString(byte buffer[], int start, int length) {
        byte h[] = new byte[length];
        System.arraycopy(buffer, start, h, 0, length);
        // Decodes with the default charset, then trim strips zero padding and spaces from both
        // ends.
        return new String(h).trim();
    }
}
