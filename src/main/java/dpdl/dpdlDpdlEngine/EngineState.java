/*
 * Keeps the engine's service, instance and GUI-type strings; each setter stores the new value and
 * then writes it to DpdlLogger. The other string fields start as the literal text "null" and have
 * no accessor here.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

/**
 * Holds the state of the DpdlEngine: the active service, the active instance
 * and the GUI type. Every change is logged.
 * 
 */
public class EngineState {
   private String activeService = "null";
   private String activeInstance = "null";
   private String guiType = "null";
   private String statusMessage = "null";
   private String errorMessage = "null";
   private String pendingTask = "null";
   private String lastEvent = "null";
   private String lastResult = "null";
   
   /**
    * Set true in the constructor, so isReady returns true for every constructed instance.
    */
   private boolean ready = false;
   public EngineState(){
      ready = true;
   }
   
   public final boolean isReady(){ return ready; }

   public final void setGuiType(String guiType){
      this.guiType = guiType;
      DpdlLogger.log("GUI_type: "+guiType);
   }

   public final void setActiveService(String activeService){
      this.activeService = activeService;
      DpdlLogger.log("Active Service: "+this.activeService);
   }

   public final void setActiveInstance(String activeInstance){
      this.activeInstance = activeInstance;
      DpdlLogger.log("Active Instance: "+this.activeInstance);
   }

}
