package com.eldanex.apps.account.login;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IPrivateCloud;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import resources.RB;

/**
 * The login screen. It is opened with "" at start, with null after the single-page sign-up (the
 * credentials are then stored), or with the sign-up's map holding EMAIL and PASSWORD. With
 * AUTOLOGIN set and credentials known it signs in at once; with a pcfile setting, from that
 * access file.
 */
public class LoginController implements Lifecycle, Initializable {

    @FXML
    private HeaderController headerController;
    @FXML
    private TextField email;
    @FXML
    private PasswordField password;
    @FXML
    private Button loginButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("login.label.head"));
    }

    @Override
    public void onCreate(Object data) {
        String user = EldanexProperties.getProperty(IUser.USERID);
        String pwd = EldanexProperties.getProperty(IUser.PASSWORD);
        if (data instanceof Map) {
            Map<?, ?> account = (Map<?, ?>) data;
            if (account.get(IUser.EMAIL) != null) {
                user = account.get(IUser.EMAIL).toString();
                pwd = account.get(IUser.PASSWORD) == null ? null : account.get(IUser.PASSWORD).toString();
            }
        }
        email.setText(user == null ? "" : user);
        password.setText(pwd == null ? "" : pwd);

        if (EldanexProperties.getProperty(IPrivateCloud.PC_FILE) != null) {
            login(true);
        } else if (user != null && pwd != null && EldanexProperties.getBooleanProperty(IPreferences.AUTOLOGIN, false)) {
            login(false);
        }
    }

    /**
     * Signs in off the FX thread, since DesktopApp.login does network I/O; the main window is
     * opened when it succeeds, and the reason is shown when it fails.
     */
    private void login(final boolean fromAccessFile) {
        final String user = email.getText().trim();
        final String pwd = password.getText();
        loginButton.setDisable(true);
        DesktopApp.showWaitCursor();
        new Thread(new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                if (fromAccessFile)
                    DesktopApp.loginPcClient();
                else
                    DesktopApp.login(user, pwd);
                return Boolean.TRUE;
            }

            @Override
            protected void succeeded() {
                DesktopApp.showDefaultCursor();
                DesktopApp.loadView(DesktopApp.mainFxml, null);
            }

            @Override
            protected void failed() {
                DesktopApp.showDefaultCursor();
                loginButton.setDisable(false);
                DesktopApp.showError(RB.getString("login.error.pre") + getException().getMessage());
            }
        }).start();
    }

    @FXML
    private void handleLoginClicked(ActionEvent event) {
        login(false);
    }

    @FXML
    private void signupClicked(ActionEvent event) {
        DesktopApp.loadView(DesktopApp.signupFxml, false);
    }

    @FXML
    private void forgotPasswordClicked(ActionEvent event) {
        DesktopApp.loadView(DesktopApp.passwordResetFxml, null);
    }

    @Override
    public void refresh(Object data) {
    }

    @Override
    public void onDestroy(Object data) {
    }
}
