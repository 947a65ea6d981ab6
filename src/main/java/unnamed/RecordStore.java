package unnamed;

import dpdl.dpdlDpdlEngine.DpdlSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Numbered byte records kept under a name, in the manner of the mobile-profile record store: ids
 * start at 1 and are never reused. All handles opened on one name share that store's records.
 * Every change is appended at once to the store's file, DPDL_STORAGE_PATH + name + ".dpdlrec",
 * which a later run reads back. The file is a list of changes, each (id, offset, length, bytes);
 * offset -1 deletes the record.
 */
public class RecordStore implements DecompressionListener {

    /** The stores opened in this run, by name. */
    private static final Hashtable<String, Records> stores = new Hashtable<String, Records>();

    /** The records of the store this handle is bound to, null while closed. */
    private Records records = null;

    public RecordStore() {
    }

    /**
     * Binds this handle to the store of that name. A store that does not exist is created when
     * create is true, otherwise a RecordStoreException is thrown.
     */
    public RecordStore open(String name, boolean create) throws RecordStoreException {
        synchronized (stores) {
            Records r = stores.get(name);
            if (r == null) {
                r = new Records(new File(DpdlSettings.DPDL_STORAGE_PATH + name + ".dpdlrec"));
                try {
                    if (r.file.exists())
                        r.load();
                    else if (create) {
                        r.file.getAbsoluteFile().getParentFile().mkdirs();
                        new FileOutputStream(r.file).close();
                    } else
                        throw new RecordStoreException("record store not found: " + name);
                } catch (IOException e) {
                    throw new RecordStoreException("record store " + name + ": " + e);
                }
                stores.put(name, r);
            }
            this.records = r;
            return this;
        }
    }

    public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        return open(name, create);
    }

    /** Releases this handle only; the store and its other handles stay. */
    public void close() throws RecordStoreException {
        synchronized (stores) {
            records();
            this.records = null;
        }
    }

    public void closeRecordStore() throws RecordStoreException {
        close();
    }

    /** Deletes the store and its file; handles still open on it act as closed. */
    public static void delete(String name) throws RecordStoreException {
        synchronized (stores) {
            Records r = stores.remove(name);
            if (r != null)
                r.deleted = true;
            File file = new File(DpdlSettings.DPDL_STORAGE_PATH + name + ".dpdlrec");
            if (!file.delete() && r == null)
                throw new RecordStoreException("record store not found: " + name);
        }
    }

    public static void deleteRecordStore(String name) throws RecordStoreException {
        delete(name);
    }

    /** Access modes only matter between applications; this store serves one, so any mode is accepted. */
    public void setMode(String name, int mode, boolean writable) throws RecordStoreException {
        records();
    }

    /** Adds a record holding data[0..numBytes) and returns its id. */
    public int addRecord(byte[] data, int numBytes) throws RecordStoreException {
        synchronized (stores) {
            Records r = records();
            int id = r.nextId;
            r.write(id, data, 0, numBytes);
            return id;
        }
    }

    /**
     * Writes data[0..numBytes) at position offset of the record: the record becomes its first
     * offset bytes (zero-padded if shorter) followed by the data. Offset 0 replaces the record.
     */
    public void setRecord(int id, byte[] data, int offset, int numBytes) throws RecordStoreException {
        synchronized (stores) {
            Records r = records();
            r.get(id);
            if (offset < 0) // offset -1 would be written as a deletion
                throw new RecordStoreException("negative record offset: " + offset);
            r.write(id, data, offset, numBytes);
        }
    }

    public void dataDecompressed(int recordId, byte[] data, int offset, int length) throws RecordStoreException {
        setRecord(recordId, data, offset, length);
    }

    /** A copy of the record, or null when it is empty. */
    public byte[] getRecord(int id) throws RecordStoreException {
        synchronized (stores) {
            byte[] record = records().get(id);
            return record.length == 0 ? null : record.clone();
        }
    }

    /** Copies up to len bytes of the record into buf at off and returns the count. */
    public int getRecord(int id, byte[] buf, int off, int len) throws RecordStoreException {
        synchronized (stores) {
            byte[] record = records().get(id);
            int count = Math.min(len, record.length);
            System.arraycopy(record, 0, buf, off, count);
            return count;
        }
    }

    /** Copies record[recOffset .. recOffset+len) to buf[0..), as far as the record reaches. */
    public int readRecord(int id, byte[] buf, int recOffset, int len) throws RecordStoreException {
        synchronized (stores) {
            byte[] record = records().get(id);
            int count = Math.max(0, Math.min(len, record.length - recOffset));
            if (count > 0)
                System.arraycopy(record, recOffset, buf, 0, count);
            return count;
        }
    }

    public int getRecordSize(int id) throws RecordStoreException {
        synchronized (stores) {
            return records().get(id).length;
        }
    }

    public void deleteRecord(int id) throws RecordStoreException {
        synchronized (stores) {
            Records r = records();
            r.get(id);
            r.write(id, null, -1, 0);
        }
    }

    public int getNumRecords() throws RecordStoreException {
        synchronized (stores) {
            return records().map.size();
        }
    }

    /** The ids of the records, ascending. */
    public int[] getRecordIds() throws RecordStoreException {
        synchronized (stores) {
            int[] ids = new int[records().map.size()];
            int i = 0;
            for (Iterator<Integer> it = this.records.map.keySet().iterator(); it.hasNext(); )
                ids[i++] = it.next().intValue();
            return ids;
        }
    }

    /** Enumerates the record ids: newest first when inverse, ascending otherwise. */
    public RecordEnumerator enumerate(boolean inverse) throws RecordStoreException {
        records();
        return new RecordEnumerator(this, inverse);
    }

    public RecordEnumerator enumerateRecords(boolean inverse) throws RecordStoreException {
        return enumerate(inverse);
    }

    private Records records() throws RecordStoreException {
        if (this.records == null || this.records.deleted)
            throw new RecordStoreException("record store not open");
        return this.records;
    }

    /** The records of one store and its file. */
    private static final class Records {
        final File file;
        final TreeMap<Integer, byte[]> map = new TreeMap<Integer, byte[]>();
        int nextId = 1;
        int changes = 0;
        boolean deleted = false;

        Records(File file) {
            this.file = file;
        }

        byte[] get(int id) throws InvalidRecordIdException {
            byte[] record = this.map.get(Integer.valueOf(id));
            if (record == null)
                throw new InvalidRecordIdException("invalid record id: " + id);
            return record;
        }

        /** Appends the change to the file, then applies it. */
        void write(int id, byte[] data, int offset, int length) throws RecordStoreException {
            try {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(this.file, true));
                try {
                    writeChange(out, id, data, offset, length);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new RecordStoreFullException("cannot write " + this.file + ": " + e);
            }
            apply(id, data, offset, length);
        }

        void apply(int id, byte[] data, int offset, int length) {
            if (offset < 0)
                this.map.remove(Integer.valueOf(id));
            else {
                byte[] old = this.map.get(Integer.valueOf(id));
                byte[] record = new byte[offset + length];
                if (old != null)
                    System.arraycopy(old, 0, record, 0, Math.min(offset, old.length));
                System.arraycopy(data, 0, record, offset, length);
                this.map.put(Integer.valueOf(id), record);
            }
            this.nextId = Math.max(this.nextId, id + 1);
            this.changes++;
        }

        /** Replays the file; rewrites it with one change per record when it holds more. */
        void load() throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(this.file.toPath())));
            while (in.available() > 0) {
                int id = in.readInt();
                int offset = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                apply(id, data, offset, data.length);
            }
            if (this.changes <= this.map.size())
                return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Map.Entry<Integer, byte[]> e : this.map.entrySet())
                writeChange(out, e.getKey().intValue(), e.getValue(), 0, e.getValue().length);
            // a deleted last record leaves its id behind, so that it is not given out again
            if (this.nextId > 1 && !this.map.containsKey(Integer.valueOf(this.nextId - 1)))
                writeChange(out, this.nextId - 1, null, -1, 0);
            File tmp = new File(this.file.getPath() + ".tmp");
            Files.write(tmp.toPath(), bytes.toByteArray());
            Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        static void writeChange(DataOutputStream out, int id, byte[] data, int offset, int length) throws IOException {
            out.writeInt(id);
            out.writeInt(offset);
            out.writeInt(length);
            if (length > 0)
                out.write(data, 0, length);
        }
    }
}
