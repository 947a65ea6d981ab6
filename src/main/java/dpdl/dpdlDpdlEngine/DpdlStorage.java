package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.RecordEnumerator;
import unnamed.RecordStore;

/**
 * Wraps the record stores of the engine: one data store for packets and fragments, one service
 * store mapping names to data records, and a per-service fragment store of (offset, record id)
 * pairs.
 */
public class DpdlStorage extends DpdlCodec {


  /**
   * Static, so every instance shares the same open stores; allocate() on any instance replaces
   * them for all.
   */
  private static RecordStore dataRecords = null;  // contains the fragments

  private static RecordStore serviceRecords = null;  // contains the services available

  private static RecordStore fragmentStore = null;  // holds the header (fragment chunks)

  // other objects
  static int storageState = 0;  // 0 no storage allocated; 1 storage UP

  /**
   * Only the most recently created session is kept; each restore or allocate call replaces it.
   */
  private static ChunkSession currentSession = null;


  // holds the service records read from the service store
  private ServiceEntry[] serviceRecordArray = null;


  // constructor
  public DpdlStorage() {

    // allocate the storage
    if (storageState == 0) {
      // Allocation happens only while storageState is 0, so a second instance reuses the stores
      // opened by the first.
      DpdlSettings.reloadConfigWithChecksum();
      this.allocate();
      DpdlLogger.log("-->  status Storage UP: " + new Boolean(DpdlStorage.isStorageUp()).toString());
    }


  }


  // constructor using the alternate configuration
  public DpdlStorage(String name) {

    // allocate the storage
    if (storageState == 0) {
      // Same as the default constructor but reloads the configuration without the checksum step;
      // the name argument is not used.
      DpdlSettings.reloadConfig();
      this.allocate();
      DpdlLogger.log("-->  status Storage UP: " + new Boolean(DpdlStorage.isStorageUp()).toString());
    }
  }


  // allocate the ensemble of record stores
  public void allocate() {

    try {
      // Both stores are created if absent; if the first open throws, the second is never attempted
      // and the state stays 0.
      this.dataRecords = (new RecordStore()).openRecordStore(DpdlCodec.dataStoreName, true);
      this.serviceRecords = (new RecordStore()).openRecordStore(DpdlCodec.serviceStoreName, true);
      DpdlLogger.log("ROM-Storage allocated..");
      this.storageState = 1;
    } catch (Exception e) {
      DpdlLogger.log("unable to allocate Dpdl-data store...");
      this.storageState = 0;  // store not available
    }

  }


  // deallocate the ensemble of record stores dynamically
  public void deallocate() {

    try {

      this.dataRecords.closeRecordStore();
      this.serviceRecords.closeRecordStore();

      // always leaves through the catch block
      throw new NullPointerException();

    } catch (Exception e) {

      // A failure in either close also lands here; the state goes back to 0 whatever happened, so
      // the next instance allocates the stores again.
      this.storageState = 0;

    }
  }


  // allocate a fragment storage
  public void allocateFragmentStore(String serviceName) {

    try {
      // The store name is the prefix plus the name's hash, so two names with equal hash codes
      // share one fragment store.
      int hash = serviceName.hashCode();
      String recservName = fragmentStorePrefix + hash;
      // Replaces the shared fragmentStore; every later fragment read or write goes to the store of
      // the last name passed here.
      this.fragmentStore = (new RecordStore()).openRecordStore(recservName, true);
    } catch (Exception e) {
      DpdlLogger.log("couldn't allocate FragmentStore");
    }
  }


  // deallocate a fragment storage
  public void deallocateFragmentStore(String serviceName) {

    try {

      int hash = serviceName.hashCode();
      String recservName = fragmentStorePrefix + hash;

      // Failure, such as a store that does not exist, is only logged; callers cannot tell it apart
      // from success.
      RecordStore.deleteRecordStore(recservName);
    } catch (Exception e) {
      DpdlLogger.log("couldn't deallocate FragmentStore: ");
    }

  }


  // delete the fragment storage
  public boolean deleteFragmentStore(String serviceName) {

    String recservName = null;
    try {

      int hash = serviceName.hashCode();
      recservName = fragmentStorePrefix + hash;

      // Same naming rule as allocateFragmentStore, but the outcome is reported through the return
      // value.
      RecordStore.deleteRecordStore(recservName);
      return true;

    } catch (Exception e) {
      DpdlLogger.log("couldn't delete FragmentStore: " + recservName);
      return false;
    }

  }


  // store the header of the dpdl format
  // @param s_key identifier of the Header
  //
  // @param pointer to the data available.
  public int storeDpdlHeaderIndex(int s_key, int pointer) {
    int s_id = -1;

    try {
      // The key is stored as its absolute value; Math.abs(Integer.MIN_VALUE) stays negative.
      s_key = Math.abs(s_key);

      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(o);
      // Each header record is 8 bytes: the key then the pointer, both big-endian ints, the same
      // layout getFragmentData reads back.
      d.writeInt(s_key);
      d.writeInt(pointer);
      // Needs allocateFragmentStore to have run first, otherwise fragmentStore is null and -1 is
      // returned.
      s_id = this.fragmentStore.addRecord(o.toByteArray(), o.size());
      DpdlLogger.log("Dpdl-Header stored  key: " + s_key + "   *ptr: " + pointer + " s_id: " + s_id);

      return s_id;

    } catch (Exception e) {
      DpdlLogger.log("ERROR: unable to store Header of Dpdl-Packet");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
      return -1;
    }
  }


  // store the fragment id of the fragment
  public int storeDpdlFragmentID(int endOffset, int pointer) {

    int f_id = -1;

    try {

      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(o);
      // Same 8-byte (end offset, record id) layout as the header records, stored in the current
      // fragment store.
      d.writeInt(endOffset);
      d.writeInt(pointer);
      f_id = this.fragmentStore.addRecord(o.toByteArray(), o.size());


    } catch (Exception e) {
      DpdlLogger.log("Error: unable to store Frame of Dpdl-Packet");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }


    return f_id;
  }


  // store a Dpdl fragment in the data record store
  public int storeDpdlFragment(byte[] data) {

    int f_id = -1;

    try {

      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(o);
      d.write(data, 0, data.length);

      // Raw fragment bytes go to the shared data store; the returned id is what the fragment store
      // records as the pointer.
      f_id = this.dataRecords.addRecord(o.toByteArray(), o.size());


    } catch (Exception e) {
      DpdlLogger.log("Error: unable to store Frame of Dpdl-Packet");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }


    return f_id;
  }


  // store a dpdl Packet as service in the System record store
  //
  // @param serviceName - String holding the service name
  // @return           - int the s_id in the recordstore
  public int storeDpdlService(String serviceName, byte[] data) {
    int s_id = -1;

    try {

      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(o);
      d.write(data, 0, data.length);

      // The packet is written before the service record; if the second add fails, the packet
      // record stays behind while -1 is returned.
      s_id = this.dataRecords.addRecord(o.toByteArray(), o.size());

      ByteArrayOutputStream so = new ByteArrayOutputStream();
      DataOutputStream sd = new DataOutputStream(so);
      // Service record layout: UTF name then the int id of the packet in the data store, read back
      // in that order by the lookups.
      sd.writeUTF(serviceName);
      sd.writeInt(s_id);  // datarecord pointer
      byte[] out = so.toByteArray();

      this.serviceRecords.addRecord(out, out.length);

      DpdlLogger.log("Dpdl-Service stored: " + serviceName + "    ID: " + s_id + "  size: " + o.size());

    } catch (Exception e) {
      DpdlLogger.log("ERROR: unable to store the Dpdl-Service");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
      return -1;
    }

    return s_id;
  }


  // delete a stored dpdl-service from the record stores
  public boolean deleteDpdlService(String serviceName) {

    ServiceEntry serviceRec = null;
    // Only the first service with this exact name is deleted.
    if ((serviceRec = this.findDpdlService(serviceName)) != null) {

      try {
        DpdlLogger.log("deleting service: " + serviceRec.serviceName + " rec_id: " + serviceRec.dataRecordId);
        // delete the packet
        this.dataRecords.deleteRecord(serviceRec.dataRecordId);

        // delete the service record pointer
        this.serviceRecords.deleteRecord(serviceRec.serviceRecordId);

        // Fragment ids come from the service's fragment store; this call also makes it the current
        // fragmentStore.
        int[] frag_rec_ids = this.getDpdlFragmentIDs(serviceName);
        for (int b = 0; b < frag_rec_ids.length; b++) {
          // Each fragment is deleted on its own, so one missing record does not stop the rest.
          try {
            this.dataRecords.deleteRecord(frag_rec_ids[b]);
          } catch (Exception e) {
            DpdlLogger.log("Error in deleting fragment record: " + frag_rec_ids[b]);
          }
        }
        return true;

      } catch (Exception e) {

        return false;
      }
    } else
      return false;
  }


  // find a dpdl packet object - in this case the service itself
  public ServiceEntry findDpdlService(String serviceName) {
    // Reads every service record on each lookup; a name is matched by exact string equality.
    ServiceEntry[] services = this.getDpdlServiceNamesObj();

    for (int i = 0; i < services.length; i++) {
      if (services[i].serviceName.equals(serviceName)) {
        return services[i];
      }
    }

    return null;
  }


  // get a list of the available dpdl services from the services
  public ServiceEntry[] getDpdlServiceNamesObj() {

    try {
      DataInputStream in = null;  // input stream
      // The array is sized from getNumRecords before enumeration, so the count and the enumerated
      // records must agree.
      RecordEnumerator records = DpdlStorage.serviceRecords.enumerateRecords(true);

      // number of records in the service store
      int num = DpdlStorage.serviceRecords.getNumRecords();
      this.serviceRecordArray = new ServiceEntry[num];


      // read the records into the array
      int cnt = 0;
      while (records.hasNextElement()) {
        this.serviceRecordArray[cnt] = new ServiceEntry(this);
        int nextID = records.nextRecordId();
        this.serviceRecordArray[cnt].serviceRecordId = nextID;
        ByteArrayInputStream i = new ByteArrayInputStream(DpdlStorage.serviceRecords.getRecord(nextID));
        in = new DataInputStream(i);
        this.serviceRecordArray[cnt].serviceName = in.readUTF();
        this.serviceRecordArray[cnt].dataRecordId = in.readInt();
        cnt++;
      }

      return this.serviceRecordArray;

    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
      // When the store is null the array is not yet built either, so this line throws in turn.
      this.serviceRecordArray[0] = new ServiceEntry(this);
      this.serviceRecordArray[0].serviceName = "No Servis RestordStore available";
    }

    return this.serviceRecordArray;
  }


  // read the fragment ids of a service from its fragment store
  public int[] getDpdlFragmentIDs(String serviceName) {

    int[] fragmentIDs = null;
    try {

      // Opens (or creates) the fragment store for this service and makes it the current one.
      this.allocateFragmentStore(serviceName);

      DataInputStream in = null;  // input stream
      RecordEnumerator records = this.fragmentStore.enumerateRecords(true);

      // one entry per record
      fragmentIDs = new int[this.fragmentStore.getNumRecords()];

      // read into the array
      int cnt = 0;
      while (records.hasNextElement()) {
        int nextID = records.nextRecordId();
        ByteArrayInputStream i = new ByteArrayInputStream(this.fragmentStore.getRecord(nextID));
        in = new DataInputStream(i);
        // The first int (end offset) is read only to skip it; the second, the data record id, is
        // what is kept.
        fragmentIDs[cnt] = in.readInt();
        fragmentIDs[cnt] = in.readInt();
        cnt++;
      }

      return fragmentIDs;

    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }

    // Returns null on any failure, and deleteDpdlService then fails on the .length of a null
    // array.
    return null;
  }


  // read the (offset, record id) pairs from the fragment store
  public Vector getFragmentData() {

    Vector v = null;
    try {

      DataInputStream in = null;  // input stream
      RecordEnumerator records = this.fragmentStore.enumerateRecords(true);

      int num = this.fragmentStore.getNumRecords();

      // Each element is a two-element Vector of Integers: [end offset, data record id], in
      // enumeration order.
      v = new Vector();
      while (records.hasNextElement()) {
        int nextID = records.nextRecordId();
        ByteArrayInputStream i = new ByteArrayInputStream(this.fragmentStore.getRecord(nextID));
        in = new DataInputStream(i);
        int offset = in.readInt();
        int page = in.readInt();

        Vector subv = new Vector();
        subv.addElement(offset);
        subv.addElement(page);

        v.addElement(subv);

      }

      // Returns an empty Vector for an empty store, null only if the read failed before the Vector
      // was built.
      return v;

    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }

    return v;
  }


  // read all entries of the fragment store
  public void PrintFragmentContents() {


    try {

      DataInputStream in = null;  // input stream
      RecordEnumerator records = this.fragmentStore.enumerateRecords(true);

      int num = this.fragmentStore.getNumRecords();

      // Only decodes each entry; nothing is printed.
      while (records.hasNextElement()) {
        int nextID = records.nextRecordId();
        ByteArrayInputStream i = new ByteArrayInputStream(this.fragmentStore.getRecord(nextID));
        in = new DataInputStream(i);
        int offset = in.readInt();
        int page = in.readInt();

      }

    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }

  }


  // delete the data caches of the given chunks
  public boolean clearDpdlChunkCACHE(String[] dataCachesName) {
    int hash;
    String recservName = null;
    try {

      for (int b = 0; b < dataCachesName.length; b++) {

        // Cache store names use the same prefix-plus-hash rule as ChunkSession uses for its packet
        // store.
        hash = dataCachesName[b].hashCode();
        recservName = DpdlCodec.cacheStorePrefix + hash;
        DpdlLogger.log("Cache cleared...&" + dataCachesName[b] + "   **" + recservName);

        // The first failed delete stops the loop, so later caches in the array are left in place.
        RecordStore.deleteRecordStore(recservName);
      }

      return true;

    } catch (Exception e) {
      DpdlLogger.log("Cache has not been cleared!!!");
    }

    return false;
  }


  // simple get methods
  private static boolean isStorageUp() {

    if (storageState == 1)
      return true;
    else
      return false;
  }


  // get the service names from the service store
  public String[] getDpdlServiceNames() {


    try {
      DataInputStream in = null;  // input stream
      RecordEnumerator records = this.serviceRecords.enumerateRecords(true);

      // one name per record
      String[] serviceNames = new String[this.serviceRecords.getNumRecords()];

      // read into the array
      int count = 0;
      while (records.hasNextElement()) {
        int nextID = records.nextRecordId();
        ByteArrayInputStream i = new ByteArrayInputStream(this.serviceRecords.getRecord(nextID));
        in = new DataInputStream(i);
        serviceNames[count] = in.readUTF();
        count++;
      }

      return serviceNames;

    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }

    // On failure the array holds a marker string and a null entry, so callers must check for null.
    String[] serviceNames = {"ERROR..RecordStore", null};
    return serviceNames;
  }


  // find the requested service - HELPER
  private static int findDataRecordId(String serviceName) {
    try {
      DataInputStream in = null;  // input stream
      RecordEnumerator records = DpdlStorage.serviceRecords.enumerateRecords(true);

      // Returns 0 when not found or on error, so 0 cannot tell a missing service from a service
      // whose data record id is 0.
      int dataRecordId = 0;
      while (records.hasNextElement()) {
        int nextID = records.nextRecordId();
        ByteArrayInputStream i = new ByteArrayInputStream(DpdlStorage.serviceRecords.getRecord(nextID));
        in = new DataInputStream(i);
        if (in.readUTF().equals(serviceName)) {
          // Returns the data record id stored after the name, not the id of the service record.
          dataRecordId = in.readInt();
          return dataRecordId;
        }
      }
    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      return 0;
    }

    return 0;
  }


  final byte[] loadFragmentBytes(String serviceName) {


    byte[] recordContent = null;

    this.allocateFragmentStore(serviceName);
    Vector fragTable = this.getFragmentData();

    // no fragment table: nothing to load
    if (fragTable == null || fragTable.size() == 0)
      return null;

    // the last entry of the fragment table
    int lastIndex = fragTable.size() - 1;
    Vector input = (Vector) fragTable.elementAt(lastIndex);
    int headerKey = ((Integer) input.elementAt(0)).intValue();
    // The second field is the data record id, not an end offset; it is the record actually read.
    int dataRecordId = ((Integer) input.elementAt(1)).intValue();


    try {
      recordContent = dataRecords.getRecord(dataRecordId);


    } catch (Exception e) {
      DpdlLogger.log("unable to open RecordStore");
      DpdlLogger.log(e.getMessage());
      e.printStackTrace();
    }


    return recordContent;
  }


  // restore the session from persistence when allocated services are cleared
  public int[] restoreSessions(String serviceName, mslsDataProperties dataProperties, String[] chunkNames, Vector fragmentTable) {

    // Rebuilds the session from the stored fragment table without loading any chunk.
    this.allocateFragmentStore(serviceName);
    Vector fragTable = this.getFragmentData();

    // get the remanents if there
    currentSession = new ChunkSession(serviceName, dataProperties, chunkNames, fragmentTable, fragTable);
    return currentSession.addresses;
  }


  // check for the mapping of the address to the chunk mapping
  public int[] restoreSession(String serviceName, mslsDataProperties dataProperties, String chunkName, Vector fragmentTable) {

    this.allocateFragmentStore(serviceName);
    Vector fragTable = this.getFragmentData();

    // get the remanents if there
    currentSession = new ChunkSession(serviceName, dataProperties, new String[]{chunkName}, fragmentTable, fragTable);
    return currentSession.addresses;
  }


  public int[] allocateCurrentServices(String serviceName, mslsDataProperties dataProperties, String[] chunkNames, Vector fragmentTable) {
    // The result is not used; the call only scans the service store.
    int recordID = this.findDataRecordId(serviceName);

    this.allocateFragmentStore(serviceName);
    Vector fragTable = this.getFragmentData();

    // get the remanents if there
    currentSession = new ChunkSession(serviceName, dataProperties, chunkNames, fragmentTable, fragTable);


    // now swap in the data of each chunk
    for (int i = 0; i < chunkNames.length; i++) {
      DpdlLogger.log("processing chunk: " + chunkNames[i]);
      try {
        // A chunk that throws is skipped and the loop goes on, but a chunk that loads and fails to
        // decode aborts all with null.
        int pos = dataProperties.indexOfName(chunkNames[i]);

        // load and assemble the dpdl-frames/fragments in Ram
        if (currentSession.loadChunk(chunkNames[i], pos)) {
        } else {
          return null;
        }
      }
      // if there was a problem continue with the next chunk
      catch (Exception e) {
        DpdlLogger.log("Error in swapping chunk: " + chunkNames[i]);
      }
    }

    return currentSession.addresses;
  }


  /**
   * Single-chunk form; unlike the multi-chunk version, any exception aborts with null.
   */
  public int[] allocateCurrentService(String serviceName, mslsDataProperties dataProperties, String chunkName, Vector fragmentTable) {
    int recordID = this.findDataRecordId(serviceName);
    this.allocateFragmentStore(serviceName);
    Vector fragTable = this.getFragmentData();

    // get the remanents if there
    currentSession = new ChunkSession(serviceName, dataProperties, new String[]{chunkName}, fragmentTable, fragTable);


    // now swap in the data of the chunk
    DpdlLogger.log("processing chunk: " + chunkName);
    try {
      int pos = dataProperties.indexOfName(chunkName);

      // load and assemble the dpdl-frames/fragments in Ram
      if (!currentSession.loadChunk(chunkName, pos)) {

        return null;
      }
    }
    // if there was a problem - abort
    catch (Exception e) {
      DpdlLogger.log("Error in swapping chunk: " + chunkName);
      return null;
    }

    return currentSession.addresses;
  }


  public boolean deallocateCurrentServices(String serviceName, String[] chunkNames) {

    // delete the associated data buffer
    int hash = chunkNames[0].hashCode();
    String deleteName = DpdlCodec.cacheStorePrefix + hash;
    try {

      RecordStore.deleteRecordStore(deleteName);
      DpdlLogger.log("Data Cache cleared: " + deleteName);

    } catch (Exception e) {
      DpdlLogger.log("couldn't delete Data cache " + deleteName);
      return false;
    }

    return true;
  }


}
