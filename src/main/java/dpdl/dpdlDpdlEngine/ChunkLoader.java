package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Rebuilds one chunk's bytes from the fragments in [startOffset, endOffset] and decodes them on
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

  // enter position in page for the chunk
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

    // get the internal addresses of the fragments
    int count = 0, e = 2, s = session.fragmentData.size() - 2;
    int iter = session.fragmentData.size() - 1;

    // find the correct fragment addresses to get the data
    DpdlLogger.log("fragment_data size: " + session.fragmentData.size());

    DpdlLogger.log("start_off: " + this.startOffset);
    DpdlLogger.log("end_off: " + this.endOffset);

    for (int a = 0; a < session.fragmentData.size(); a++) {
      int d = (Integer) ((Vector) session.fragmentData.elementAt(a)).elementAt(0);
    }


    // make out which fragments to load
    for (; iter >= 0; iter--) {
      int d = (Integer) ((Vector) session.fragmentData.elementAt(iter)).elementAt(0);
      if (this.endOffset >= d) {
        e = iter;
      }
      if (this.startOffset >= d) {
        s = iter;
      }
    }


    // fix the last calculated fragment interval if its not ending exactly at fragment boundary
    int endoff = (Integer) ((Vector) session.fragmentData.elementAt(e)).elementAt(0);

    // fix the offset number
    int offset_e = 0;
    if (this.endOffset > endoff && e > 0) {
      // Residual is the offset of the previous entry minus the end offset; it is used as a byte
      // count for the last fragment.
      int residual = (Integer) ((Vector) session.fragmentData.elementAt(e - 1)).elementAt(0) - this.endOffset;
      System.out.println("residual end: " + residual);
      offset_e = residual;
      e--;
    }

    // calc the start offset
    int offset_s = 0;
    int startoff = (Integer) ((Vector) session.fragmentData.elementAt(s)).elementAt(0);
    if (this.startOffset > startoff) {
      // Steps to the preceding entry when the start falls inside a fragment; fails at index 0 when
      // s is already 0.
      s--;
      int residual = (Integer) ((Vector) session.fragmentData.elementAt(s)).elementAt(0) - this.startOffset;
      System.out.println("residual start: " + residual);
      offset_s = residual;
    }

    DpdlLogger.log("fra_off_interval   e:" + e + "  s:" + s);

    // grab the fragment data from the defined frag_offs
    int i = s;
    int e_s = e;


    session.allocateFrameDecoder(session.packetStore);

    // sum returns the size of packet max size
    int sum = this.endOffset - this.startOffset;
    this.buffer = new byte[DpdlCodec.frameBufferSize];
    DpdlLogger.log("please wait while allocating data: " + sum);

    count = 0;
    session.currentFragmentId = 0;

    // get the fragments and write to stream
    DpdlLogger.log("-- loading");

    int first_loop = 1;
    // Walks from s down to e, so fragments are appended in descending table index.
    for (; i >= e_s; i--) {

      try {

        Vector v = (Vector) session.fragmentData.elementAt(i);


        // the frag_id in the vector where positioned
        int offset = (Integer) v.elementAt(0);
        int f_id = (Integer) v.elementAt(1);
        session.currentFragmentId = f_id;


        this.buffer = session.fragmentStore.getRecord(session.currentFragmentId);

        // if we are at first position issue residual
        if (first_loop == 1) {

          int freespace = this.buffer.length;

          // use the start residual if there is one
          if (offset_s != 0) {
            // A non-zero start residual caps how many trailing bytes of the first fragment are
            // taken.
            freespace = offset_s;
          }

          // copy over the rest to contruct dpdl format
          byte[] data = new byte[freespace];

          int offset_start = this.buffer.length - data.length;
          // Takes the tail of the first fragment shifted back one byte. Example: length 100, 30
          // wanted gives a start at 69.
          if (offset_start > 0) offset_start--;

          DpdlLogger.log("frag_size: " + i);
          DpdlLogger.log("frag_offset: " + offset);
          System.out.println("offset_start: " + offset_start);
          System.arraycopy(this.buffer, offset_start, data, 0, data.length);
          // write as data of the packet
          int t = data.length;

          dataStorage.write(data);


          System.out.print(".");

          first_loop = 0;
        }
        // at end issue last content with residual
        else if (i == e_s) {
          int freespace = this.buffer.length;
          // use the end residual if there is one
          if (offset_e != 0) {
            // Only the first freespace bytes of the last fragment are taken; a negative residual
            // throws and skips the fragment.
            freespace = offset_e;
          }

          // copy over the rest to contruct dpdl format
          byte[] data = new byte[freespace];


          DpdlLogger.log("frag_size: " + i);
          DpdlLogger.log("frag_offset: " + offset);
          System.out.println("offset_end: " + 0);
          System.out.println("residual: " + freespace);

          System.arraycopy(this.buffer, 0, data, 0, data.length);

          // write as data of the packet
          int t = data.length;

          dataStorage.write(data);


          System.out.print(".");
        }
        // normal data is simply copied over

        else {
          int freespace = this.buffer.length;

          dataStorage.write(this.buffer);

          System.out.print(".");
        }
      } catch (Exception e1) {
        DpdlLogger.log("ERROR..");
        DpdlLogger.log("start_off" + this.startOffset + "  end_off: " + this.endOffset);
      }

    }
    DpdlLogger.log("\n");

    // decompile the content
    if (DpdlCodec.decompileDpdlFormat(dataStorage.toByteArray())) {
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
