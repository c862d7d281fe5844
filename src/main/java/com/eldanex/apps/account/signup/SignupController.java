/*
 * Runs signup in one localized screen: names, email, security question and answer, password with
 * confirmation, and terms acceptance. initialize sets the header, help page, question list and
 * agreement link. It then sets up a footer whose previous action leads to language selection, and
 * hides it. onCreate shows the footer only when given true. Finish calls validate, which checks
 * the fields in a fixed order and stops at the first failure with a localized message. If all
 * checks pass, it creates the account on a worker thread, saves the credentials with auto-login,
 * and opens the login view.
 */
package com.eldanex.apps.account.signup;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.apps.util.start.footer.FooterController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Email;
import com.eldanex.core.service.EldanexService;

import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import resources.RB;

public class SignupController implements Lifecycle, Initializable {

    @FXML
    private HeaderController headerController;
    @FXML
    private FooterController footerController;
    @FXML
    private TextField firstName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField email;
    @FXML
    private ComboBox<String> securityQuestion;
    @FXML
    private TextField securityAnswer;
    @FXML
    private PasswordField setPassword;
    @FXML
    private PasswordField confirmPassword;
    @FXML
    private CheckBox agreementCheckbox;
    @FXML
    private Hyperlink termsHyperlink;
    @FXML
    private Button finishButton;
    @FXML
    private Label fName;
    @FXML
    private Label lName;
    @FXML
    private Label emailLabel;
    @FXML
    private Label securityQL;
    @FXML
    private Label sequrityAL;
    @FXML
    private Label setPassLabel;
    @FXML
    private Label confirmPassLabel;
    @FXML
    private Text haveaccount;
    @FXML
    private Hyperlink loginlink;
    @FXML
    private Text forgottext;
    @FXML
    private Hyperlink resetlink;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // A failed resource lookup is caught and printed, so the footer setup below still runs.
        try {
            headerController.setHeader(RB.getString("login.label.signup"));

            // Help links.
            headerController.setHelpPage("account-help/sign-up/");

            // Security questions.
            String[] questions = {
                RB.getString("signup.sequrity.question1"),
                RB.getString("signup.sequrity.question2"),
                RB.getString("signup.sequrity.question3"),
                RB.getString("signup.sequrity.question4"),
                RB.getString("signup.sequrity.question5"),
                RB.getString("signup.sequrity.question6"),};
            // Six localized strings; whichever one is selected is sent verbatim as the account's
            // security question.
            securityQuestion.getItems().addAll(questions);

            // EULA display.
            termsHyperlink.setOnAction(new EventHandler<ActionEvent>() {

                private void openLicenseAgreement() {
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
        } catch (Exception _e) {
            _e.printStackTrace();
        }

        // Setup footer.
        footerController.setOnPrevAction(DesktopApp.languageSelectFxml, true);
        footerController.setFooterVisible(false);
        footerController.setNextDisable(true);
    }

    private void validate() {
        // Sanity - all fields provided.
        if (firstName.getText().isEmpty() || lastName.getText().isEmpty()) {
            DesktopApp.showError(RB.getString("signup.error.msgfl"));
            return;
        }

        // Sanity - valid email.
        Email m = new Email(email.getText());
        // The format check uses the raw text; trimming and lowercasing happen only after
        // validation.
        if (!m.isValidEmail()) {
            DesktopApp.showError(RB.getString("signup.error.validemail"));
            return;
        }

        // Sanity - security question and answer.
        String question = securityQuestion.getValue();
        String answer = securityAnswer.getText();
        if (question == null || question.isEmpty() || answer == null || answer.isEmpty()) {
            DesktopApp.showError(RB.getString("signup.error.validsecq"));
            return;
        }

        // Sanity - passwords match.
        if (!confirmPassword.getText().equals(setPassword.getText())) {
            DesktopApp.showError(RB.getString("signup.error.pmismatch"));
            return;
        }

        // Sanity - terms accepted.
        if (!agreementCheckbox.isSelected()) {
            DesktopApp.showError(RB.getString("signup.error.agreeterms"));
            return;
        }

        // Create account.
        final String userEmail = email.getText().trim().toLowerCase();
        final String first = firstName.getText();
        final String last = lastName.getText();
        // Equal to setPassword at this point, since the mismatch case returned above.
        final String password = confirmPassword.getText();
        DesktopApp.showWaitCursor();
        // call runs on the new thread; succeeded and failed run afterwards on the FX thread and
        // restore the cursor.
        new Thread(new Task() {
            @Override
            protected final Object call() throws Exception {
                try {
                    // Create the account with provided material.
                    EldanexService.createAccount(first, last, userEmail,
                            password, question, answer);

                    // Save credentials to the client.
                    EldanexProperties.setProperty(IUser.USERID, userEmail);
                    EldanexProperties.setProperty(IUser.PASSWORD, password);
                    EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.TRUE.toString());
                    EldanexProperties.save();

                    // Proceed to login.
                    Platform.runLater(new Runnable() {
                        @Override
                        public final void run() {
                            DesktopApp.loadView(DesktopApp.loginFxml, null);
                        }
                    });

                    // Success.
                    return Boolean.TRUE;
                } catch (Exception _e) {
                    DesktopApp.showError(RB.getString("signup.error.pre") + _e.getMessage());
                    // Rethrowing moves the task to FAILED, so failed() restores the default
                    // cursor.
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
        }).start();
    }

    @FXML
    private void handleFinishClicked(ActionEvent event) {
        // Finish and create account with provided material.
        validate();
    }

    @FXML
    private void forgotPasswordClicked(ActionEvent event) {
        DesktopApp.loadView(DesktopApp.passwordResetFxml, null);
    }

    @FXML
    private void loginClicked(ActionEvent event) {

        DesktopApp.loadView(DesktopApp.loginFxml, null);
    }

    @Override
    public void onCreate(Object data) {
        // Unboxing requires a non-null Boolean; null throws NullPointerException and other types
        // throw ClassCastException.
        boolean lang = (Boolean) data;

        // true shows the footer and enables Previous; false keeps the hidden footer set up in
        // initialize.
        if (lang) {
            footerController.setFooterVisible(true);
            footerController.setPrevDisable(false);
        }
    }

    @Override
    public void refresh(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onDestroy(Object data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
