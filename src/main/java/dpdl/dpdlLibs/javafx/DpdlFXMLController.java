/*
 * JavaFX controller for an FXML form that forwards button actions to a function of the Dpdl script
 * engine. The engine instance is fetched once in the constructor. Each action wraps the JavaFX
 * event in a DpdlObject and calls the script member whose name is built from a byte array. load
 * returns the view's root, while FXMLLoader creates the controller and injects the @FXML fields
 * from elements with matching fx:id values.
 */
package dpdl.dpdlLibs.javafx;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class DpdlFXMLController {
    private DpdlInterpreter scripting = null;
    private Parent root = null;

    /**
     * Name of the script function called on each button action, turned into a String for each
     * instance with the platform default charset.
     */
    private byte[] callbackNameBytes = {104, 97, 110, 100, 108, 101, 66, 117, 116, 116, 111, 110, 65, 99, 116, 105, 111, 110};
    private String callbackName = new String(callbackNameBytes);

    @FXML
    private Label label;
    @FXML
    private TextField nameField;
    @FXML
    private TextField emailField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button submitButton;

    public DpdlFXMLController() {
        // May be null when no engine is available; the action handler then logs instead of
        // calling.
        this.scripting = DpdlEngine.DPDLAPI_getDpdlScripting();
    }

    public void initialize() {}

    /**
     * Loads the view shipped with this controller (DpdlFXMLView.fxml) and returns its root; the
     * loader creates the view's controller.
     */
    public static Parent load() throws IOException {
        return FXMLLoader.load(DpdlFXMLController.class.getResource("DpdlFXMLView.fxml"));
    }

    /**
     * Exceptions thrown by the script call are discarded here, so a failing callback produces no
     * message.
     */
    @FXML
    private void handleButtonAction(ActionEvent event) {
        DpdlObject eventObject = new DpdlObject(event);
        // The callback receives a single argument, the wrapped event.
        ArrayList callArgs = new ArrayList();

        callArgs.add(eventObject);

        if(this.scripting != null) {
            try {
                this.scripting.callMember(this.callbackName, callArgs);
            }
            catch(Exception ex) {}
        }
        else {
            DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
        }
    }
}
