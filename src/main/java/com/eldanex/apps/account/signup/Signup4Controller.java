/*
 * Final signup step: it receives the collected map through a SETPARAMS event, checks the password
 * and the terms agreement, then creates the account off the FX thread. On success it saves the
 * email as user id, the password and an auto-login flag to the client properties, then loads the
 * login view with the map. A wait cursor is shown before the worker starts. It is restored in both
 * succeeded and failed, so the cursor resets whatever the outcome.
 */
package com.eldanex.apps.account.signup;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.core.service.EldanexService;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;

public class Signup4Controller implements ICallback<ViewEventType, Object>, Initializable {

    /**
     * Raw map set by handleEvent; Continue writes the password into it, so SETPARAMS must come
     * first.
     */
    Map data;
    @FXML
    private HeaderController headerController;
    @FXML
    private Button continueButton;
    @FXML
    private PasswordField setPassword;
    @FXML
    private PasswordField confirmPassword;
    @FXML
    private CheckBox agreementCheckbox;
    @FXML
    private Hyperlink termsHyperlink;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader("Sign Up - Finish");

        // Opens the end-user license agreement page in the system browser when the terms link is
        // clicked.
        termsHyperlink.setOnAction(new EventHandler<ActionEvent>() {
            
            private void openLicenseAgreement(){
                try {
                    DesktopApp.openBrowser(new URI("https://www.app-vendor.example/company/end-user-license-agreement.html"));
                } catch (Exception _e) {
                }
            }
            
            @Override
            public final void handle(ActionEvent event) {
                openLicenseAgreement();
            }
        });
    }

    @FXML
    private void signupcontinue4(ActionEvent event) {
        // The password goes into the map before any check, so a rejected attempt still leaves it
        // there.
        data.put(IUser.PASSWORD,setPassword.getText());
        // Read into locals before the worker starts, so the task uses the values as of this click;
        // the casts assume earlier steps stored Strings.
        String firstName = (String)data.get(IUser.FNAME);
        String lastName = (String)data.get(IUser.LNAME);
        String email = (String)data.get(IUser.EMAIL);
        String password = (String)data.get(IUser.PASSWORD);
        String securityQuestion = (String)data.get(IUser.REMQ);
        String securityAnswer = (String)data.get(IUser.REMA);
        
        // Terms are checked before the passwords, so when both are wrong only the terms error
        // appears.
        if (!agreementCheckbox.isSelected()) {
            DesktopApp.showError("Please agree to terms and conditions to continue");
            return;
        }
        // Compares the confirmation field with the password just stored from setPassword.
        if (!confirmPassword.getText().equals(data.get(IUser.PASSWORD))) {
            DesktopApp.showError("Passwords do not match");
            return;
        }
        // Reached only after both checks above have passed.
        if (agreementCheckbox.isSelected() && confirmPassword.getText().equals(data.get(IUser.PASSWORD))) {
            DesktopApp.showWaitCursor();
            Task task;
            (new Thread((Runnable) (task = new Task() {
                @Override
                protected final Object call() throws Exception {
                    try {
                        EldanexService.createAccount(firstName, lastName, email, password,securityQuestion,securityAnswer);
                        EldanexProperties.setProperty(IUser.USERID, email);
                        EldanexProperties.setProperty(IUser.PASSWORD, password);
                        EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.TRUE.toString());
                        EldanexProperties.save();
                        // Changing views touches the scene graph, so the switch is posted to the
                        // FX application thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public final void run() {
                                DesktopApp.loadView(DesktopApp.loginFxml,data);
                            }
                        });
                        return Boolean.TRUE;
                    } catch (Exception _e) {
                        DesktopApp.showError("Failed to create account because " + _e.getMessage());
                        // Rethrowing puts the task in the FAILED state, which triggers failed() to
                        // reset the cursor.
                        throw _e;

                    }
                }

                @Override
                protected final void succeeded() {
                    DesktopApp.showDefaultCursor();
                }

                @Override
                protected final void failed() {
                    DesktopApp.showDefaultCursor();
                }
            }))).start();
        }
    }

    @Override
    public void handleEvent(ViewEventType eventType, Object object) {
        if (eventType == ViewEventType.SETPARAMS) {
            // Only SETPARAMS replaces the map; any other event type leaves it as it is.
            data = Map.class.cast(object);
        }
    }

}
