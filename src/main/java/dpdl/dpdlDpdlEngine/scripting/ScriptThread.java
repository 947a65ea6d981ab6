/*
 * Runs a named script function repeatedly on its own thread, pausing intervalMs between calls,
 * until stop() is called or maxRuns calls have been made; -1 means no limit. The thread id is
 * prepended to the arguments on start, and after the loop dpdl_thread_finalize is called with the
 * id alone.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import java.util.ArrayList;

public final class ScriptThread implements Runnable {
   private DpdlInterpreter engine = null;
   private String methodName = "null";
   private ArrayList args = null;
   private long intervalMs = 1000L;
   private int maxRuns = -1;
   private Thread thread = null;
   private int id = -1;
   private boolean running = false;
   private int runCount = 0;

   public ScriptThread(DpdlInterpreter engine, String method, ArrayList args, long interval, int runs) {
      this.engine = engine;
      this.methodName = method;
      this.args = args;
      this.intervalMs = interval;
      this.maxRuns = runs;
   }

   public final void setId(int id) {
      this.id = id;
   }

   /**
    * setId must be called before start, because start inserts the id at position 0 of args; each
    * call to start adds another copy.
    */
   public final synchronized boolean start() {
      try {
         this.thread = new Thread(this);
         this.running = true;
         this.args.add(0, this.id);
         this.thread.start();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void stop() {
      this.running = false;
      this.thread.interrupt();
   }

   @Override
   public final void run() {
      while (this.running) {
         try {
            this.engine.callMember(this.methodName, this.args);
         } catch (Exception e) {
            System.out.println("Error in calling Thread." + this.methodName);
         }

         // Sleep and periodic garbage collection both happen only when GC_THREAD_EXEC is not -1.
         // With GC_THREAD_EXEC 5, collection follows the 1st, 6th and 11th calls, where runCount
         // is 0, 5 and 10.
         if (DpdlSettings.GC_THREAD_EXEC != -1) {
            try {
               if (this.runCount % DpdlSettings.GC_THREAD_EXEC == 0) {
                  runGc();
               }

               Thread.sleep(this.intervalMs);
            } catch (Exception e) {
               // An interrupt from stop() lands here during sleep; the loop then re-checks running
               // and ends.
               System.out.println("Error in Thread sleep...");
            }
         }

         ++this.runCount;
         // With maxRuns 3 the loop ends once runCount reaches 3, that is, after three calls.
         if (this.maxRuns != -1 && this.runCount >= this.maxRuns) {
            this.running = false;
         }
      }

      ArrayList finalizeArgs = new ArrayList();
      finalizeArgs.add(this.id);

      try {
         this.engine.callMember("dpdl_thread_finalize", finalizeArgs);
         return;
      } catch (Exception e) {
         System.out.println("Error in finalizing tread");
         return;
      }
   }

   private static synchronized void runGc() {
      System.gc();
   }
}
