/*
 * Loads tabular records into a Vector of Vectors, one inner Vector per record. The static path
 * splits each line of a text file on semicolons. The instance path walks a record store and
 * decodes each record's bytes field by field, using the chunk layouts passed to the constructor,
 * so that array must describe the stored byte layout exactly. The opened record store stays in a
 * field after loading.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.DataChunk;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public final class DataLoader {
    /**
     * Layouts that drive decoding in loadFromRecordStore: chunks in order, each with varCount
     * variables and their types.
     */
    private DataChunk[] chunks = null;
    private RecordStore recordStore = null;

    public DataLoader(DataChunk[] chunks) {
        this.chunks = chunks;
    }

    /**
     * Reads until readLine returns null. An IOException prints its trace and returns the records
     * read so far, so a missing file yields an empty Vector.
     */
    public static Vector loadFromFile(String fileName) {
        Vector loadedData = new Vector();
        DpdlLogger.log("Loading data from file: " + fileName);

        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(fileName));
            String line = "";

            while(line != null) {
                line = fileReader.readLine();
                if (line != null) {
                    Vector currentRecord = new Vector();

                    // The loop body is empty because the update clause adds each token.
                    // StringTokenizer drops empty fields, so "a;;b" gives [a, b] and an empty line
                    // gives an empty record.
                    for(StringTokenizer tokenizer = new StringTokenizer(line, ";"); tokenizer.hasMoreElements(); currentRecord.add(tokenizer.nextToken())) {
                    }

                    loadedData.add(currentRecord);
                }
            }

            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return loadedData;
    }

    public final Vector loadFromRecordStore(String recordStoreName) {
        Vector loadedData = new Vector();
        DpdlLogger.log("");
        DpdlLogger.log("------------------------------");
        DpdlLogger.log("Loading data from record store: " + recordStoreName);
        DpdlLogger.log("please wait it may take a while...");

        try {
            recordStore = new RecordStore().open(recordStoreName, true);
            RecordEnumerator enumerator = recordStore.enumerate(true);

            while(enumerator.hasNext()) {
                int recordId = enumerator.next();
                byte[] recordData = recordStore.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
                DataInputStream dataStream = new DataInputStream(byteStream);
                Vector recordFields = new Vector();

                // Fields are read by chunk, then by variable, and this order must match the order
                // they were written in; any mismatch misaligns every later read in the record.
                for(int i = 0; i < this.chunks.length; ++i) {
                    String chunkName = this.chunks[i].chunkName;
                    Type[] varTypes = this.chunks[i].varTypes;

                    for(int varIndex = 0; varIndex < this.chunks[i].varCount; ++varIndex) {
                        String dataType = varTypes[varIndex].type_;
                        int varSize = this.chunks[i].varSizes[varIndex];

                        if (dataType.equals("string")) {
                            // readUTF consumes a two-byte length followed by that many bytes of
                            // modified UTF-8.
                            String stringValue = dataStream.readUTF();
                            recordFields.add(stringValue);
                        } else if (dataType.equals("int")) {
                            // The four int bytes are consumed only to keep the stream aligned;
                            // ints are not added, so each record holds just its string fields.
                            // Other type names consume no bytes.
                            dataStream.readInt();
                        }
                    }
                }

                loadedData.add(recordFields);
            }
        } catch (Exception e) {
            System.out.println("Error in opening record store: " + e.getMessage());
        }

        return loadedData;
    }
}
