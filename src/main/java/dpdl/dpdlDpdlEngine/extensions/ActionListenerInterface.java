package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The ActionListenerInterface is an ActionListener used to interface Dpdl
* with the AWT/Swing GUI components.<br>
*/

public class ActionListenerInterface implements ActionListener
{
    private DpdlInterpreter scripting = null;

/** Constructor. Obtains the Dpdl scripting interpreter instance.
*/

    public ActionListenerInterface() 
    {
        // Kept for script callbacks, although actionPerformed does not use it yet.
        scripting = DpdlEngine.DPDLAPI_getDpdlScripting(); 
    }

/** Receives action events; no handling is performed.
* @param actionEvent the action event dispatched from any Swing component 
*/

    public void actionPerformed (ActionEvent actionEvent)
    {
        
    }


}
