/*
 * Shows an email, locked against editing, and a security question, both taken from a parameter
 * map. The user enters an answer, which is stored under REMA before the map is forwarded to the
 * signup4 view. The map arrives only through handleEvent with SETPARAMS, and that event must come
 * before Continue is clicked.
 */
package com.eldanex.apps.account.signup;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class Signup3Controller implements ICallback<ViewEventType, Object>, Initializable {

    @FXML
    private VBox signup3Container;
    @FXML
    private Button continueButton;
    /**
     * Raw map that stays null until a SETPARAMS event arrives.
     */
    Map data;
    @FXML
    private TextField email;
    @FXML
    private TextField securityAnswer;
    @FXML
    private Label secQuestion;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void signupcontinue3(ActionEvent event) {
        data.put(IUser.REMA, securityAnswer.getText());
        DesktopApp.loadView(DesktopApp.signup4Fxml,data);
    }

    @Override
    public void handleEvent(ViewEventType eventType, Object object) {
        if (eventType == ViewEventType.SETPARAMS) {
            data = Map.class.cast(object);
            // Both the email and question keys must be present; a missing key gives null, and
            // toString then throws.
            email.setText(data.get(IUser.EMAIL).toString());
            // Disabled because the email was chosen in an earlier step and is only shown here.
            email.setDisable(true);
            secQuestion.setText(data.get(IUser.REMQ).toString());
        }
    }

}
