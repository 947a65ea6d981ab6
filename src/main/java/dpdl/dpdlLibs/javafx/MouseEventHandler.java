/*
 * Mouse event handler that forwards each event to a Dpdl script function. The engine is fetched
 * once in the constructor. handle wraps the event in a DpdlObject and calls the member named by
 * the byte array, printing script errors and logging when no engine exists.
 */
package dpdl.dpdlLibs.javafx;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class MouseEventHandler implements EventHandler<MouseEvent> {
    private DpdlInterpreter scripting = null;

    /**
     * Script function name, turned into a String for each instance using the platform default
     * charset.
     */
    private byte[] callbackNameBytes = {104, 97, 110, 100, 108, 101, 77, 111, 117, 115, 101, 69, 118, 101, 110, 116};
    private String callbackName = new String(callbackNameBytes);

    public MouseEventHandler() {
        this.scripting = DpdlEngine.DPDLAPI_getDpdlScripting();
    }

    @Override
    public void handle(MouseEvent event) {
        DpdlObject eventObject = new DpdlObject(event);
        ArrayList callArgs = new ArrayList();

        callArgs.add(eventObject);

        // Without an engine the event is dropped after a log entry.
        if(this.scripting != null) {
            try {
                this.scripting.callMember(this.callbackName, callArgs);
            }
            catch(Exception ex) {
                System.out.println("Error in calling handleMouseEvent callback function: " + ex.getMessage());
            }
        }
        else {
            DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
        }
    }
}
