/*
 * Runs as a shutdown thread: it stops each ScriptThread that DpdlInterpreter lists, then stops the
 * engine's instances and finally shuts the engine down.
 */
package dpdl.dpdlDpdlEngine;

import java.util.Vector;

import dpdl.dpdlDpdlEngine.scripting.ScriptThread;

/**
 * Shutdown thread of the DpdlEngine.
 * It stops all running script threads and then the engine itself.
 *
 */
public final class ShutdownThread extends Thread {
   private DpdlEngine engine = null;
   private Vector scriptingInstances = new Vector();
   public ShutdownThread(DpdlEngine engine){
      this.engine = engine;
   }

   @Override
   public final void run(){
      // Any exception, such as one from a null engine, ends the sequence early; later steps are
      // skipped and only a message is printed.
      try{
         System.out.println("stopping DpdlEngine...");
         scriptingInstances = DpdlInterpreter.getThreads();
         for(int i = 0; i < scriptingInstances.size(); i++){
            ((ScriptThread)scriptingInstances.elementAt(i)).stop();
         }
         engine.stopAllInstances();
         engine.shutdown();
      } catch(Exception e){
         System.out.println("DpdlEngine did not shutdown correctly");
      }
   }
}
