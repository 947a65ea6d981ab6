/*
 * Runs a JavaFX application on its own thread and hands the primary stage to a Dpdl script
 * function. initApp starts the thread, whose run calls Application.launch and blocks until the
 * application exits. JavaFX then constructs its own instance of this class and calls start on the
 * FX application thread. start wraps the stage in a DpdlObject and calls the script member named
 * by the byte array.
 */
package dpdl.dpdlLibs.javafx;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.ArrayList;

import javafx.application.Application;
import javafx.stage.Stage;

public class DpdlJavaFXApp extends Application implements Runnable {
    private DpdlInterpreter scripting = null;
    private Thread thread = null;

    private byte[] callbackNameBytes = {100, 112, 100, 108, 95, 106, 97, 118, 97, 102, 120, 95, 115, 116, 97, 114, 116};
    /**
     * Turned into a String for each instance with the platform default charset.
     */
    private String callbackName = new String(callbackNameBytes);

    public DpdlJavaFXApp() {
        this.scripting = DpdlEngine.DPDLAPI_getDpdlScripting();

        this.thread = new Thread(this);
    }

    public void initApp() {
        try {
            // Starting the same thread a second time throws IllegalThreadStateException, so a
            // repeated initApp on one instance only prints an error.
            this.thread.start();
        }
        catch(Exception ex) {
            System.out.println("Error in starting DpdlJavaFXApp thread: " + ex.getMessage());
        }
    }

    @Override
    public void start(Stage primaryStage) {
        DpdlObject primaryStageObject = new DpdlObject(primaryStage);
        ArrayList args = new ArrayList();

        args.add(primaryStageObject);

        if(this.scripting != null) {
            try {
                this.scripting.callMember(this.callbackName, args);
            }
            catch(Exception ex) {
                System.out.println("Error in calling dpdl_javafx_start callback function: " + ex.getMessage());
            }
        }
        else {
            DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
        }
    }

    @Override
    public void run() {
        System.out.println("running DpdlJavaFXApp...");

        // launch may run only once per JVM; a second call throws IllegalStateException on this
        // thread, outside the catch in initApp.
        launch();

        System.out.println("terminating");
    }
}
