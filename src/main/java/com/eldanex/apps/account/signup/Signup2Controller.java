/*
 * Runs the second signup step. onCreate receives the map started in step 1. Continue checks the
 * email format, then checks that a security question is chosen and answered. It then adds the
 * email, question and answer under their IUser keys and hands the larger map to the finish view.
 * Each check stops at its first failure with an error dialog and leaves the map untouched.
 * Previous sends the same map back so that step 1 can fill its names again.
 */
package com.eldanex.apps.account.signup;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Email;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class Signup2Controller implements Lifecycle, Initializable {

    /**
     * Set only by onCreate when it is given a Map; Continue calls put on it, so it must be set
     * first.
     */
    Map<String, String> data;
    @FXML
    private HeaderController headerController;
    @FXML
    private TextField email;
    @FXML
    private ComboBox<String> securityQuestion;
    @FXML
    private TextField securityAnswer;
    @FXML
    private Button continueButton;
    @FXML
    private Button previousButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader("Sign Up - Step 2 of 3");
        // A fixed English list loaded once at initialization; the chosen string itself is stored
        // as the question.
        String[] questions = {
            "What is your father's middle name?",
            "What is your phone number?",
            "What is your library card number?",
            "What is your primary frequent flyer number?",
            "What was your first pet's name?",
            "What was your first teacher's name?"
        };
        securityQuestion.getItems().addAll(questions);
    }

    @FXML
    private void handleContinueClicked(ActionEvent event) {
        // Email is checked first, so a bad email is reported even when the question is also
        // missing.
        Email m = new Email(email.getText());
        if (!m.isValidEmail()) {
            DesktopApp.showError("Please enter valid email to continue");
            return;
        }

        String question = securityQuestion.getValue();
        String answer = securityAnswer.getText();
        // getValue is null until the user picks an entry, which the null test catches.
        if (question == null || question.isEmpty() || answer == null || answer.isEmpty()) {
            DesktopApp.showError("Please answer a valid security question and answer to continue");
            return;
        }
        data.put(IUser.EMAIL, email.getText());
        data.put(IUser.REMQ, securityQuestion.getValue().toString());
        data.put(IUser.REMA, securityAnswer.getText());
        // Passes the map with all six collected values (names, email, question, answer) to the
        // view loaded from signup4Fxml.
        DesktopApp.loadView(DesktopApp.signup4Fxml, data);
    }

    private void questionSelected(ActionEvent event) {

    }

    @FXML
    private void handlePreviousClicked(ActionEvent event) {
        // Returning the map lets step 1's onCreate restore the first and last name fields.
        DesktopApp.loadView(DesktopApp.signup1Fxml, data);
    }

    @Override
    public void onCreate(Object _data) {
        if (_data instanceof Map) {
            data = Map.class.cast(_data);
        }
    }

    @Override
    public void refresh(Object data) {
    }

    @Override
    public void onDestroy(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
