package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.DpdlStorage;
import dpdl.dpdlDpdlEngine.ServiceEntry;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketInstaller extends DpdlStorage {

    /**
     * Byte count of the signature that follows the header block; it is read only to advance past
     * it.
     */
    private static int signatureLength = 18;
    private String storagePath = DpdlSettings.DPDL_STORAGE_PATH;
    private Vector chunks = null;
    private long dataSize = 0;
    private String serviceName = "null";

    public PacketInstaller() {
        DpdlLogger.log("DpdlInstaller init...");
    }

    /**
     * installs a new Dpdl-Packet
     *
     * @param serviceName
     *
     * @return Type.dpdlTrue on success, otherwise Type.dpdlFalse
     */
    public final int install(String serviceName) {
        DpdlLogger.log("installing Dpdl-Packet: " + serviceName);
        // The loop has no break, so every entry is checked, but one match is enough to reject the
        // install.
        int found = Type.dpdlFalse;

        /* check if serviceName is already existing in the store */
        ServiceEntry[] services = getDpdlServiceNamesObj();
        for (int i = 0; i < services.length; i++) {
            ServiceEntry entry = services[i];
            if (entry.serviceName.equals(serviceName)) {
                found = Type.dpdlTrue;
            }
        }

        if (found == Type.dpdlTrue) {
            DpdlLogger.log("Service is already installed..");
            return Type.dpdlFalse;
        }

        byte[] head;
        int address = -1;
        int size = 0;
        this.serviceName = serviceName;
        String location = storagePath + serviceName + ".dpdl";
        /* open connection to storage LOCATION --> head */
        head = readFileHead(location);
        /* generate header (chunk information) */
        size = decompileHEADER(head);
        if (size != 0) {
            // Re-reads exactly the header bytes from the start of the file. By now
            // this.serviceName holds the active service read from the header, so the record is
            // stored under that name, not the argument.
            head = readFileBytes(location, size);
            /* generate a new address-register for the service, pointing to a 
             * byte[]-array containing the DPDL-header */
            address = storeDpdlService(this.serviceName, head);
            /* generate a new store task */
            allocateFragmentStore(this.serviceName);
            /* register the freshly allocated domain with the hashkey of the 
             * supplied service identifier and the new address returned through
             * the call of 'storeDpdlService(serviceID,headerBytes)' */
            storeDpdlHeaderIndex(this.serviceName.hashCode(), address);


            try {
                /**
                 * offset of the data behind the header
                 */
                int ofs = size;
                ScriptFile sf = new ScriptFile(location);
                long packetSize = sf.getLength();

                FileInputStream fr = sf.stream;
                DpdlLogger.log("DpdlPacket size: " + packetSize);

                dataSize = 0;

                /**
                 * skip the bytes located by <i>ofs</i>
                 */
                try {
                    // Positions the stream one byte past the header end. The file length is never
                    // compared with the skip, so dataSize is whatever available() reports
                    // afterwards.
                    fr.skip(ofs + 1);
                    dataSize = fr.available();
                } catch (Exception e) {
                    DpdlLogger.log("unable to skip bytes..");
                }
                System.out.print("--loading");
                byte[] data;
                int count = 0;
                long rest = dataSize;
                // Example: block 1024 and dataSize 2500 store fragments of 1024, 1024 and 452. Each
                // one is registered under its cumulative end offset: 1024, 2048, 2500.
                while (count < dataSize + 1) {
                    // When dataSize is 0, rest is 0 on the first pass, so one empty fragment is
                    // stored and registered at offset 0.
                    if (rest <= DpdlSettings.RS_BLOCK_SIZE) {
                        // readStreamBytes makes a single read call, so the array always has the
                        // requested length whatever that call delivers.
                        data = readStreamBytes(fr, (int) rest);
                        count += (int) rest;
                        int key = storeDpdlFragment(data);
                        storeDpdlFragmentID(count, key);
                        break;
                    } else {
                        data = readStreamBytes(fr, DpdlSettings.RS_BLOCK_SIZE);
                        count += DpdlSettings.RS_BLOCK_SIZE;
                        int key = storeDpdlFragment(data);
                        /* register the key of the fragment-store paired with the 
                         * offset <i>count</i> to the data packet */
                        storeDpdlFragmentID(count, key);
                    }
                    rest = dataSize - count;
                    System.out.print(".");
                }
                System.out.println("");
                try {
                    fr.close();
                } catch (IOException e) {
                    DpdlLogger.log("unable to close InputStream..:");
                }

                // Success is reported even when closing the stream failed.
                return Type.dpdlTrue;

            } catch (Exception e) {
                // Reaching here returns dpdlFalse after the service record, fragment store and
                // header index have already been created.
                DpdlLogger.log("Error installing Dpdl-Packet");
            }
        } else {
            DpdlLogger.log("Error installing Dpdl-Packet, header not found");
        }
        return Type.dpdlFalse;
    }

    /**
     * deinstalls an existing Dpdl-Packet, deletes all belonging storage
     * branches
     *
     * @param serviceName
     */
    public final int uninstall(String serviceName) {
        DpdlLogger.log("deinstalling Dpdl-Packet: " + serviceName);
        this.serviceName = serviceName;

        if (deleteDpdlService(this.serviceName)) {
            DpdlLogger.log("service deleted");
            // The fragment store is released only when the service record was deleted.
            deallocateFragmentStore(this.serviceName);
            return Type.dpdlTrue;
        } else {
            DpdlLogger.log("Error in deinstalling Service");
            return Type.dpdlFalse;
        }
    }

    /**
     * gets RS_BLOCK_SIZE bytes from the file at <i>loc</i>
     *
     * @param loc
     *
     * @return
     */
    private static byte[] readFileHead(String loc) {
        // An open failure is only logged. The read is still attempted, and a failed read leaves
        // the zero-filled array to be returned.
        ByteFile fr = new ByteFile();
        try {
            fr.open(loc);
        } catch (Exception e) {
            DpdlLogger.log("cannot connect to file:::" + loc);
        }

        byte[] tempData = new byte[DpdlSettings.RS_BLOCK_SIZE];
        try {
            fr.read(tempData, DpdlSettings.RS_BLOCK_SIZE);
            fr.close();
        } catch (IOException t) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        }
        return tempData;
    }

    /**
     * gets <i>size</i> bytes from the file at <i>loc</i>
     *
     * @param loc
     * @param size
     * @return
     */
    private static byte[] readFileBytes(String loc, int size) {
        ByteFile fr = new ByteFile();
        try {
            fr.open(loc);
        } catch (Exception e) {
            DpdlLogger.log("cannot connect to file:::" + loc);
        }

        // Same pattern as readFileHead, but sized to exactly the bytes requested.
        byte[] tempData = new byte[size];

        try {
            fr.read(tempData, tempData.length);
            fr.close();
        } catch (IOException t) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        }
        return tempData;
    }

    /**
     * gets <i>amount</i> bytes from inputstream
     *
     * @param fr
     * @param amount
     * @return
     */
    private static byte[] readStreamBytes(FileInputStream fr, int amount) {
        // Any bytes the read does not fill stay zero.
        byte[] tempData = new byte[amount];
        try {
            fr.read(tempData);
        } catch (IOException t) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        }
        return tempData;
    }

    /**
     * return the length of the Dpdl-packet describing the Header
     *
     * @param byteHeader
     * @return headerLength
     */
    @Override
    public final int decompileHEADER(byte[] byteHeader) {

        // Reset on every call, so chunk info from an earlier header is discarded.
        chunks = new Vector();

        ByteArrayInputStream in;
        DataInputStream din;
        DataInputStream headerIn;
        byte[] tmp;
        int beginIndex = 0;
        System.out.println("----------------------------------------------------------");
        DpdlLogger.log("Header-> ");
        int size = 0;

        try {
            in = new ByteArrayInputStream(byteHeader);
            din = new DataInputStream(in);

            // The first int is the header body length; the body is read from the bytes that follow
            // it.
            size = din.readInt();

            if (size == 0) {
                return 0;
            }
            // Rejects a negative length or one larger than the bytes left in the block before
            // allocating.
            if (size < 0 || size > din.available()) {
                throw new IOException("invalid header length: " + size);
            }

            // One byte more than size is read, so the signature starts size + 1 bytes after the
            // length field.
            tmp = new byte[size + 1];
            din.read(tmp, 0, tmp.length);

            headerIn = new DataInputStream(new ByteArrayInputStream(tmp));

            // Four UTF strings come first; the first is logged under the label Auth.
            String versionOS = headerIn.readUTF();
            String date = headerIn.readUTF();
            String version = headerIn.readUTF();
            String activeService = headerIn.readUTF();

            int chunkLen = headerIn.readInt();
            if (chunkLen < 0 || chunkLen > headerIn.available()) {
                throw new IOException("invalid script length: " + chunkLen);
            }
            tmp = new byte[chunkLen + 1];

            // Consumes the script bytes so that the chunk count is read from the correct position.
            headerIn.read(tmp, 0, chunkLen);

            int chunkCount = headerIn.readInt();


            DpdlLogger.log("Header lenght:        " + size);
            DpdlLogger.log("Auth:                 " + versionOS);
            DpdlLogger.log("Date:                 " + date);
            DpdlLogger.log("Version:              " + version);
            DpdlLogger.log("Active service:       " + activeService);

            serviceName = activeService;

            DpdlLogger.log("Dpdl-Script size:     " + chunkLen);
            DpdlLogger.log("nr chunks:            " + chunkCount);

            // Collects each chunk's uncompressed and compressed sizes as consecutive pairs.
            Vector data = new Vector();
            for (int i = 0; i < chunkCount; i++) {
                int uncompressedSize = headerIn.readInt();
                int compressedSize = headerIn.readInt();
                data.addElement(uncompressedSize);
                data.addElement(compressedSize);
                this.chunks.addElement(data);
                DpdlLogger.log("\tchunk *" + i + "   uncompr: " + uncompressedSize + "  copr: " + compressedSize);
            }

            byte[] signature = new byte[signatureLength];
            din.read(signature, 0, signatureLength);
            // Counts the bytes consumed from the block. Example: with a 1024-byte block and size
            // 100, the count is 4 + 101 + 18 = 123, so install re-reads 123 bytes and skips 124.
            beginIndex = byteHeader.length - din.available();
            System.out.println("----------------------------------------------------------");
        } catch (IOException e) {
            DpdlLogger.log("ERROR in generating Header info..." + e.getMessage());
            e.printStackTrace();

        }
        // Stays 0 when an IOException occurred, which install treats as a missing header.
        return beginIndex;
    }
}
