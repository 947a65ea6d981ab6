package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ByteWrapper;
import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import unnamed.BTreeCache;
import unnamed.BTreeStore;

/**
 * Turns packed rows of one chunk into rows of the parent's tables, by scanning fixed-size rows or,
 * for optimized properties, by a BTree lookup. It also packs rows back into encodedBuffer.
 */
public final class ChunkDecoder extends DpdlEngineBase
{
    public DataStore parent;
    DataChunk properties; // chunk properties
    private boolean hashIndexed = false;
    private long decodeTimeMillis = 0;
    private int rowCount; // rows of the chunk

    private byte[] chunkBuffer = null; // temporary-buffer
    private int bufferOffset = 0; // init with zero!
    private String searchKey; // search key
    private int searchOffset;
    private int chunkOffset;

    private RecordUnpacker rowParser;
    private boolean firstPass = true;
    private int remainingRows = 1; // rows still to decode

    int currentChunk = 0;
    int rowIndex = 0;
    byte[] encodedBuffer; // the encoded buffer

    private int compressedSize = 0; // compressed length of the last encoded chunk
    private int indexCount = 0;
    private BTreeCache chunkStore = null; // hash-indexed chunk cache
    private BTreeStore hashIndexBuilder = null;
    private boolean chunkAllocated = false;
    private String lastSearch = "null";
    private DpdlInterpreter interpreter = null;

    private PacketWriter parentSession;

    /**
     * The properties must be supplied!
     *
     * @param parent
     * @param properties
     */
    public ChunkDecoder(DataStore parent, DataChunk properties) {
        this.parent = parent;
        this.properties = properties;
        // Needs parent assigned first, because resetCounters reads the parent's row count.
        // chunkOffset is still 0 here, so remainingRows comes from table 0.
        resetCounters();
        rowParser = new RecordUnpacker(this);
        // This changes the shared properties object: usedSize becomes the packed row size.
        properties.usedSize = properties.dataSize = properties.getRowSize();
        hashIndexed = properties.isOptimized(); // get optimized decoding flag

        // chunkStore exists only for optimized properties. The BTree branch of decodeChunk
        // dereferences it.
        if (hashIndexed) {
            DpdlLogger.log("allocating chunk &" + properties.getDataStructName());
            chunkStore = new BTreeCache(properties.getDataStructName());
            chunkStore.setChunk(properties);
            DpdlLogger.log("chunck allocated");
        } else { // never allocate it!
            chunkStore = null;
        }
    }

    /**
     * @param parentSession
     * @param properties
     * @param rowCount
     */
    public ChunkDecoder(PacketWriter parentSession, DataChunk properties, int rowCount) {
        this.parentSession = parentSession;
        this.properties = properties;
        properties.usedSize = properties.dataSize = properties.getRowSize();
        properties.dumpChunk(); // debugging info dumper

        this.rowCount = rowCount;

        DpdlLogger.log("prop.size(): " + properties.usedSize);
        // One slot per row of usedSize plus 2 bytes. For example, 100 rows with usedSize 30 give a
        // 3200-byte buffer.
        encodedBuffer = new byte[rowCount * (properties.usedSize + 2)]; // large buffer, too large!

        rowParser = new RecordUnpacker(this);
        // Registers the full buffer length as this chunk's offset entry.
        addChunkOffset(encodedBuffer.length);
    }


    /**
     * Decodes the rows of a chunk, optionally only those matching the search text.
     *
     * @param ptr_swapped_chunk the chunk pointer (only logged)
     * @param chunkOffset       index of the chunk (table) to decode into
     * @param searchText        the key to search for, or null for all rows
     * @return the time of the last hash-indexed lookup in milliseconds
     */
    public final long decodeChunk(int ptr_swapped_chunk, int chunkOffset, String searchText, int searchPosition) {
        // this.chunkOffset is set first, so remainingRows is the row count of this chunk's table.
        this.chunkOffset = chunkOffset;
        resetCounters();
        lastSearch = searchText;
        searchKey = searchText;
        searchOffset = searchPosition;

        // A null key means every row is decoded, up to remainingRows. A non-null key is trimmed
        // so it matches the trimmed field text.
        String key = searchKey == null ? null : searchKey.trim();

        int chunkRows = 0;
        Vector chunkLengths = getRuntimeInfo();
        // The runtime info is the chunk list of the last packet header decoded. uncompressedLengths
        // must have at least as many entries as it has rows. Only the first element of each row is
        // used.
        for (int i = 0; i < chunkLengths.size(); i++) {
            Vector lengths = (Vector) chunkLengths.elementAt(i);
            parent.stats.uncompressedLengths[i] = ((Integer) lengths.elementAt(0)).intValue();
            DpdlLogger.log("uncomp_chunk_len: " + parent.stats.uncompressedLengths[i] + "Chunk off: " + chunkOffset);
        }

        // The row count of the chunk: it was encoded as rows of usedSize + 2 bytes.
        chunkRows = parent.stats.uncompressedLengths[chunkOffset] / (properties.usedSize + 2);

        // rowCount now holds this chunk's row count. It sizes later encodeRows buffers.
        rowCount = chunkRows;

        // clear the chunk buffer!
        bufferOffset = 0; // start at position zero!

        byte[] page;
        // Holds exactly one row. It is reallocated on each call.
        this.chunkBuffer = new byte[properties.usedSize];

        boolean errorOccurred = false;

        if (!properties.isOptimized()) { // normal type chunk decoding
            // the decompressed chunk is record 1 of the chunk's cache store
            BufferWorker worker = new BufferWorker(DpdlCodec.cacheStorePrefix + properties.getDataStructName().hashCode());

            final long start = System.currentTimeMillis();

            int pageSize = properties.usedSize;
            // pageSize is only logged. For example, usedSize 30 gives 15000 bytes per 500-row page.
            pageSize *= 500; // 500 records per page
            DpdlLogger.log("prop.size: " + properties.usedSize);
            DpdlLogger.log("optimal Page size: " + pageSize);
            DpdlLogger.log("ptr_swapped_chunk: " + ptr_swapped_chunk);

            page = worker.loadPage(0, chunkRows, properties.usedSize);
            // Rows are read back to back, usedSize bytes each. After every 500 rows, the worker
            // loads the next page and reading restarts at its offset 0.
            for (int j = 0; j < chunkRows; j++) {
                if (j != 0 && ((j % 500) == 0)) {
                    page = worker.loadPage(j, chunkRows, properties.usedSize);
                    bufferOffset = 0;
                }

                System.arraycopy(page, bufferOffset, chunkBuffer, 0, properties.usedSize); // read in a chunk size (from the given position)
                bufferOffset += properties.usedSize;

                if (key != null) {
                    // With a key, only rows whose first field equals it are unpacked.
                    // remainingRows caps how many rows are unpacked.
                    if (contains(chunkBuffer, key) && remainingRows != 0) {
                        rowParser.unpackRow(chunkBuffer, chunkOffset);
                        remainingRows--;
                    }
                } else if (remainingRows != 0) {
                    rowParser.unpackRow(chunkBuffer, chunkOffset);
                    remainingRows--;
                }

                // Stops the scan as soon as the table's row count has been filled.
                if (remainingRows == 0) {
                    break; // stop/eliminate this routine!!!
                }
            }


            final long end = System.currentTimeMillis();
            DpdlLogger.log("total decoding time Linear-Index: " + (end - start));

            // DPDL EMBEDDED CODE SUPPORT
            // check if the current Property defines a Code-Block
            Vector dpdlCode;
            // Embedded code runs only after linear decoding, and only if a base engine is
            // available.
            if ((dpdlCode = properties.getCode()) != null) {
                DpdlLogger.log("executing embedded Code");

                // execute the embedded Code
                DpdlEngine dpdlEngine;
                if ((dpdlEngine = getBaseDpdlEngine()) != null) {
                    dpdlEngine.DPDLAPI_execDpdlCode(dpdlCode);
                    DpdlLogger.log("done!!");
                }
            }

        } else {
            // The BTree is opened on every decode, as a swap may have rebuilt the chunk's cache
            // store; its image starts at offset 0 of that store. A store that fails to open is
            // reported like a failed lookup.
            try {
                chunkStore.open(0); // start the BTree of this chunk!
            } catch (Exception e) {
                errorOccurred = true;
            }
            chunkAllocated = true;

            decodeTimeMillis = 0;
            long start = System.currentTimeMillis();

            page = null;
            // Lookup failures are caught and only logged below. Nothing is unpacked then.
            try {
                if (!errorOccurred)
                    page = chunkStore.lookup(key); // search this chunk from the btree-location!
            } catch (Exception e) {
                errorOccurred = true;
            }

            long end = System.currentTimeMillis();
            decodeTimeMillis = (end - start);
            System.out.println("total decoding time: " + decodeTimeMillis + " milliseconds");
            if (errorOccurred == false) {
                if (page != null) { // we found the page/row
                    // A BTree hit unpacks exactly one row.
                    rowParser.unpackRow(page, chunkOffset);
                } else {
                    DpdlLogger.log("No data found!!");
                }
            } else { // there was an error?!
                DpdlLogger.log("Error occurred in decoding data");
            }
        }
        // Only the optimized branch resets this value. After a linear decode it still holds the
        // last lookup time.
        return decodeTimeMillis;
    }

    /**
     * Resets the row counters before decoding.
     */
    private void resetCounters() {
        rowIndex = 0;
        parent.dataLength = 0;
        remainingRows = parent.getRowCount(chunkOffset);
        firstPass = true;
    }

    // compares the first field of the row with the key
    private boolean contains(byte[] row, String key) {
        int offset = 0;
        // Only iteration 0 compares. It takes the whole first field, so a key equal to only the
        // start of the field text does not match. With varCount 0 it returns false.
        for (int i = 0; i < properties.varCount; i++) {
            if (i != 0) {
                offset += properties.varSizes[i];
            } else {
                int length = properties.varSizes[0];
                byte[] field = new byte[length];
                System.arraycopy(row, offset, field, 0, length - offset);
                if (key.equals(new String(field).trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    // packs one row into the row parser's buffer; each field is followed by one spare byte
    private byte[] packRow(Vector values) {
        rowParser.buffer = new byte[properties.usedSize];
        int offset = 0;
        for (int i = 0; i < properties.varCount; i++) {
            byte[] bytes = new byte[properties.varSizes[i]];
            if (Type.isInt((properties.varTypes[i].type_))) {
                // A one-byte int keeps only its low 8 bits. Wider ints are stored as decimal text.
                if (properties.varSizes[i] == 1) {
                    bytes = new byte[1];
                    bytes[0] = (byte) ((Integer) values.elementAt(i)).intValue();
                } else {
                    bytes = ((Integer) values.elementAt(i)).toString().getBytes();
                    Integer.parseInt(new String(bytes));
                }
            } else if (Type.isString((properties.varTypes[i].type_))) {
                bytes = ((String) values.elementAt(i)).getBytes();
            } else if (Type.isChar((properties.varTypes[i].type_))) {
                bytes = ((Character) values.elementAt(i)).toString().getBytes();
            } else if (Type.isDouble((properties.varTypes[i].type_))) {
                bytes = ((Double) values.elementAt(i)).toString().getBytes();
            } else if (Type.isFloat((properties.varTypes[i].type_))) {
                bytes = ((Float) values.elementAt(i)).toString().getBytes();
            } else if (Type.isByte((properties.varTypes[i].type_))) {
                if (properties.varSizes[i] == 1) {
                    bytes = new byte[1];
                    bytes[0] = ((ByteWrapper) values.elementAt(i)).getByte();
                } else {
                    bytes = ((ByteWrapper) values.elementAt(i)).getBytes();
                }
            } else if (Type.isImage((properties.varTypes[i].type_))) {
                // Image bytes are copied as they are, whatever their length.
                bytes = (byte[]) values.elementAt(i);
            } else {
                // An unknown type leaves bytes as a zero-filled array of the field size, so zeros
                // are written.
                DpdlLogger.log("Type not defined for data-set...");
            }

            int source = 0;
            // A value longer than varSizes[i] is cut to the field size.
            for (int pos = offset; pos < Math.min(bytes.length, properties.varSizes[i]) + offset; pos++) {
                rowParser.buffer[pos] = bytes[source];
                source++;
            }
            offset += properties.varSizes[i] + 1;
        }
        return rowParser.buffer;
    }


    /**
     * Packs the given rows and stores them either in the hash index or in the encoded buffer.
     *
     * @param rows
     */
    public final void encodeRows(Vector rows) {
        boolean hashIndexed; // local storage

        // hash-indexed ops go here!
        if (hashIndexed = this.properties.isOptimized())
        {
            // The assignment in the condition sets the local flag, which shadows the field. The
            // field keeps its constructor value.
            hashIndexBuilder = new BTreeStore();
        } else
        {
            // Sized from rowCount, set by the constructor or the last decodeChunk. Each packed
            // row takes usedSize bytes.
            encodedBuffer = new byte[rowCount * (this.properties.usedSize + 2)]; // large buffer, too large!
        }

        int writeOffset = 0;

        // ----------------- RECORDS INPUT-PART in the Chunks -------------
        Vector rowValues = new Vector();
        // The key column's value must be a String, because of the cast at the put below.
        int keyColumn = properties.keyField.getIndex(); // the column to use as key
        System.out.println("Constraint index " + keyColumn);
        for (int i = 0; i < rows.size(); i++) { // for all rows we have here
            Vector row = (Vector) rows.elementAt(i);
            rowValues = new Vector(); // allocate it! for each row
            for (int j = 0; j < properties.varCount; j++) {
                if (Type.isInt((this.properties.varTypes[j].type_))) {
                    rowValues.addElement(((Integer) row.elementAt(j)));
                } else if (Type.isString((this.properties.varTypes[j].type_))) {
                    rowValues.addElement(((String) row.elementAt(j)));
                } else if (Type.isChar((this.properties.varTypes[j].type_))) {
                    rowValues.addElement(((Character) row.elementAt(j)));
                } else if (Type.isDouble((this.properties.varTypes[j].type_))) {
                    rowValues.addElement(((Double) row.elementAt(j)));
                } else if (Type.isFloat((this.properties.varTypes[j].type_))) {
                    rowValues.addElement(((Float) row.elementAt(j)));
                } else if (Type.isByte((this.properties.varTypes[j].type_))) {
                    // Byte columns arrive as Strings. With size 1 only the first byte is kept, so
                    // an empty string throws.
                    if (this.properties.varSizes[j] == 1) {
                        byte[] bytes = ((String) row.elementAt(j)).getBytes();
                        rowValues.addElement(new ByteWrapper((bytes[0])));
                    } else {
                        rowValues.addElement(new ByteWrapper(((String) row.elementAt(j)).getBytes()));
                    }
                } else if (Type.isImage((this.properties.varTypes[j].type_))) {
                    rowValues.addElement((byte[]) row.elementAt(j));
                }
            }

            byte[] packed = packRow(rowValues);

            if (hashIndexed) { // hashbtree block!
                hashIndexBuilder.put(((String) row.elementAt(keyColumn)), packed);
            } else {
                System.arraycopy(packed, 0, encodedBuffer, writeOffset, packed.length);
                writeOffset += packed.length;
            }
        }
        // -----------------------------------------------------------------

        if (hashIndexed) {
            // The output is replaced by the serialized BTree or by the compiled format. The raw
            // row buffer is dropped.
            encodedBuffer = hashIndexBuilder.storage.buildImage(); // should retrieve the final version of the BTree!
        } else {
            encodedBuffer = compileDpdlFormat(encodedBuffer); // compress the output-format (if needed)
        }

        if (hashIndexed) {
            DpdlLogger.log("getHashIndexSize " + hashIndexBuilder.storage.getEntryCount());
        }

        // A new builder is created on each call, so none survives between calls.
        hashIndexBuilder = null; // set it null!
        System.gc(); // clear the space as possible!

        // compressedSize and the registered chunk offset both take the compressed length of this
        // output.
        compressedSize = getCompressedLength();
        addChunkOffset(getCompressedLength()); // set length (of current compression chunk)
    }
}
