package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Rebuilds one chunk's bytes [startOffset, endOffset) from the stored fragments and decodes them on
 * its own thread.
 */
final class ChunkLoader implements Runnable {

  // the owning session
  private ChunkSession session = null;

  // internal objects for remnant management

  // the internal buffer
  private byte[] buffer;


  // offset in the chunkdata
  int startOffset;

  // end offset of the chunk
  int endOffset;

  // start offset of the fragment being read, counted from chunk 0
  private int position;


  // the address passed by the session
  private int address;

  // the current state of loader
  int state;  // 0..idle    1..loading/parsing


  // a reference to the pending chunk
  private byte[] pending;

  Thread thread;


  public ChunkLoader(ChunkSession session, int address) {

    this.session = session;


    // initializations
    buffer = new byte[4096];
    startOffset = 0;
    endOffset = 0;
    position = 0;
    this.address = 0;

    state = 0;

    pending = null;

    this.address = address ;

    session.chunkIndex = 0;

    // Set to loading before the thread starts, so the session's wait loop cannot see idle before
    // run() begins.
    state = 1;

    thread = new Thread(this);
    this.thread.setPriority(Thread.MAX_PRIORITY);
  }


  // load the fragments of the chunk and decode them
  @Override
  public final void run() {

    DpdlLogger.log("running...");

    state = 1;


    session.swapSucceeded = false;

    ByteArrayOutputStream dataStorage = new ByteArrayOutputStream();
    this.position = 0;

    // The fragment list is newest first and its last entry is the header index, so the data
    // fragments run from size - 2 (the first one) down to 0. Each entry holds the fragment's end
    // offset counted from chunk 0; a fragment starts where the previous one ends.
    int count = 0, firstFragment = session.fragmentData.size() - 2;

    DpdlLogger.log("fragment_data size: " + session.fragmentData.size());

    DpdlLogger.log("start_off: " + this.startOffset);
    DpdlLogger.log("end_off: " + this.endOffset);

    session.allocateFrameDecoder(session.packetStore);

    // sum returns the size of packet max size
    int sum = this.endOffset - this.startOffset;
    this.buffer = new byte[DpdlCodec.frameBufferSize];
    DpdlLogger.log("please wait while allocating data: " + sum);

    session.currentFragmentId = 0;

    // concatenate the fragments in offset order, keeping the bytes [startOffset, endOffset)
    DpdlLogger.log("-- loading");

    for (int i = firstFragment; i >= 0; i--) {

      try {

        Vector v = (Vector) session.fragmentData.elementAt(i);

        int offset = (Integer) v.elementAt(0);
        int recordId = (Integer) v.elementAt(1);

        // only fragments that overlap the chunk are read
        if (offset > this.startOffset && this.position < this.endOffset) {
          session.currentFragmentId = recordId;
          this.buffer = session.fragmentStore.getRecord(session.currentFragmentId);

          int from = Math.max(this.startOffset - this.position, 0);
          int to = Math.min(this.endOffset, offset) - this.position;
          dataStorage.write(this.buffer, from, to - from);
          count++;

          System.out.print(".");
        }
        this.position = offset;
      } catch (Exception e1) {
        DpdlLogger.log("ERROR..");
        DpdlLogger.log("start_off" + this.startOffset + "  end_off: " + this.endOffset);
        dataStorage = null; // an incomplete chunk is not decoded
        break;
      }

    }
    DpdlLogger.log("\n");

    // decompile the content
    if (dataStorage != null && DpdlCodec.decompileDpdlFormat(dataStorage.toByteArray())) {
      this.buffer = null;

      // indicate in session success
      this.session.swapSucceeded = true;
    } else {
      DpdlLogger.log("ERROR  while swapping data");
      // indicate in session failure
      this.session.swapSucceeded = false;
    }

    // set indicator that loader is idle
    this.state = 0;

  }

}
