package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import unnamed.RecordStore;

/**
 * Loads chunks of a service by rebuilding their byte range from stored fragments and passing it to
 * the decoder.
 */
final class ChunkSession extends DpdlCodec {

  // the reference to the store handles
  RecordStore fragmentStore = null;

  RecordStore packetStore = null;

  // section of the service object
  private String serviceName = null;

  private String[] chunkNames;

  private mslsDataProperties dataProperties = null;

  // all index manipulators are created
  private Vector fragmentTable = null;

  /**
   * Entries from getFragmentData: [end offset, data record id] pairs, newest first; the last one
   * is the header index.
   */
  Vector fragmentData = null;

  int currentFragmentId = 0;


  // internal application management section
  int[] addresses;

  int chunkIndex = 0;

  private ChunkLoader[] loaders = null;


  // internal application success section
  boolean swapSucceeded = false;


  // constructor
  public ChunkSession(String serviceName, mslsDataProperties dataProperties, String[] chunkNames, Vector fragmentTable, Vector fragmentData) {

    this.serviceName = serviceName;
    this.dataProperties = dataProperties;
    this.fragmentTable = fragmentTable;
    this.fragmentData = fragmentData;

    // there has to be as many loaders as modules to parse is

    this.loaders = new ChunkLoader[chunkNames.length];

    // the chunks to load
    this.chunkNames = chunkNames;


    // one address per chunk
    addresses = new int[chunkNames.length];


    // create the record store handle for the packet data
    try {

      int hash = chunkNames[0].hashCode();
      String storeName = DpdlCodec.cacheStorePrefix + hash;

      packetStore = (new RecordStore()).openRecordStore(storeName, true);
      byte[] temp = new byte[0];
      // Adds an empty record each time a session is opened, so the cache gains one record per
      // session.
      packetStore.addRecord(temp, 0);

    } catch (Exception e) {
      DpdlLogger.log("Erro: unable to allocate Dpdl-Packet");
    }


    // the fragment store record handle
    try {
      // Reopens the shared data store, where fragment bytes live, under a separate handle.
      fragmentStore = (new RecordStore()).openRecordStore(DpdlCodec.dataStoreName, true);
    } catch (Exception e) {
      DpdlLogger.log("unable to open RS..");
    }
  }


  // load a named remnant chunk from persistence and assemble the data into ram
  final boolean loadChunk(String chunkName, int chunkPosition) {

    // allocate the chunk loading
    loaders[chunkIndex] = new ChunkLoader(this, chunkPosition);

    // get the index of the section
    int section = dataProperties.indexOfName(chunkName);

    // iterate over and sum all offsets
    int addr = 0;
    for (int i = 0; i < section; i++) {
      // Each preceding section adds its compressed length. Example: lengths 10 and 20 give a third
      // section address of 10 + 20 = 30.
      addr += ((Integer) ((Vector) this.fragmentTable.elementAt(i)).elementAt(1)).intValue();
    }

    // the section address of the chunk
    DpdlLogger.log("Starting Address 0x" + Integer.toHexString(addr));

    // the length of the chunk
    int size = ((Integer) ((Vector) this.fragmentTable.elementAt(section)).elementAt(1)).intValue();

    // but do it inside the thread and indicate start and end of operation
    loaders[chunkIndex].startOffset = addr;
    loaders[chunkIndex].endOffset = addr + size;

    // Loading runs on its own thread, but this method blocks until it ends, so the call stays
    // synchronous.
    loaders[chunkIndex].thread.start();


    // wait a short time to init threads
    try {
      Thread.sleep(50);
    } catch (InterruptedException ie) {
      DpdlLogger.log("Thread sync error");
    }

    // if this flag is set the previous fragment is still being loaded
    // check state and if not finished then wait
    while (loaders[chunkIndex].state == 1) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException ie) {
        DpdlLogger.log("error in sync Pager...");
      }
    }

    // load is finished
    DpdlLogger.log("finished processing chunk: " + chunkName);
    return this.swapSucceeded;
  }


}
