package com.eldanex.apps.account.passwordreset;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Email;
import com.eldanex.core.service.EldanexService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import resources.RB;

/**
 * Resets the password with the security question and answer given at sign-up, then goes back
 * to the login screen with the new password.
 */
public class PasswordResetController implements Lifecycle, Initializable {

    @FXML
    private HeaderController headerController;
    @FXML
    private TextField email;
    @FXML
    private ComboBox<String> securityQuestion;
    @FXML
    private TextField securityAnswer;
    @FXML
    private PasswordField newPassword;
    @FXML
    private PasswordField confirmPassword;
    @FXML
    private CheckBox emailNewPassword;
    @FXML
    private Button resetButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("passwordreset.label.head"));
        for (int i = 1; i <= 6; i++) {
            securityQuestion.getItems().add(RB.getString("signup.sequrity.question" + i));
        }
        String user = EldanexProperties.getProperty(IUser.USERID);
        email.setText(user == null ? "" : user);
    }

    @FXML
    private void handleResetClicked(ActionEvent event) {
        final String userEmail = email.getText().trim().toLowerCase();
        if (!new Email(userEmail).isValidEmail()) {
            DesktopApp.showError(RB.getString("signup.error.validemail"));
            return;
        }
        final String question = securityQuestion.getValue();
        final String answer = securityAnswer.getText();
        if (question == null || answer.isEmpty()) {
            DesktopApp.showError(RB.getString("signup.error.validsecq"));
            return;
        }
        final String pwd = newPassword.getText();
        if (!pwd.equals(confirmPassword.getText())) {
            DesktopApp.showError(RB.getString("passwordreset.error.pmismatch"));
            return;
        }
        final boolean sendEmail = emailNewPassword.isSelected();

        resetButton.setDisable(true);
        DesktopApp.showWaitCursor();
        new Thread(new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                return EldanexService.resetPassword(userEmail, pwd, question, answer, sendEmail);
            }

            @Override
            protected void succeeded() {
                DesktopApp.showDefaultCursor();
                DesktopApp.showPopup(RB.getString("passwordreset.popup.done"));
                Map<String, String> account = new HashMap<>();
                account.put(IUser.EMAIL, userEmail);
                account.put(IUser.PASSWORD, pwd);
                DesktopApp.loadView(DesktopApp.loginFxml, account);
            }

            @Override
            protected void failed() {
                DesktopApp.showDefaultCursor();
                resetButton.setDisable(false);
                DesktopApp.showError(RB.getString("passwordreset.error.pre") + getException().getMessage());
            }
        }).start();
    }

    @FXML
    private void loginClicked(ActionEvent event) {
        DesktopApp.loadView(DesktopApp.loginFxml, null);
    }

    @Override
    public void onCreate(Object data) {
    }

    @Override
    public void refresh(Object data) {
    }

    @Override
    public void onDestroy(Object data) {
    }
}
