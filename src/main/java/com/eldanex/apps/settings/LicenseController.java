/*
 * Backs the license screen: initialize, each refresh and each accepted promo code load the license
 * service's HTML into the web view. A refresh logs in again on a worker thread and then reloads
 * the HTML on the JavaFX application thread through Platform.runLater, with the wait cursor shown
 * until the worker finishes. The purchase button only opens the plans settings.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import resources.RB;

public class LicenseController implements Initializable {

    // FXML-bound controls
    @FXML
    public HeaderController headerController;

    @FXML
    private Button refreshButton, purchaseButton;

    @FXML
    private TextField codeTextField;

    @FXML
    WebView licenseWebView;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Binding the header label
        headerController.setHeader(RB.getString("license.settings.head"));

        headerController.setHelpPage("account-help/change-or-view-your-subscription-licenses/");

        // Loading the license display.
        WebEngine webEngine = licenseWebView.getEngine();
        webEngine.loadContent(DesktopApp.getInstance().getService().getLicenseService().getLicenseDisplayHTML());

    }

    @FXML
    private void handleRefreshButtonClicked(ActionEvent event) {
        try {
            /**
             * You cannot place any actions that modify the JavaFX scene graph
             * in any other thread except JavaFX application thread.
             */
            DesktopApp.showWaitCursor();

            // Login runs off the JavaFX thread so the screen is not blocked while it waits; the
            // Task's Boolean result is not read by anything here.
            new Thread(new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    try {
                        DesktopApp.getInstance().getService().getUserService().login(); // logs in again

                        // Modifying JavaFX scene graph in JavaFX Application thread using Platform.runLater
                        Platform.runLater(new Runnable() {
                            public void run() {
                                // Queued only after login returns; if login throws, the view is
                                // not reloaded.
                                WebEngine webEngine = licenseWebView.getEngine();
                                webEngine.loadContent(DesktopApp.getInstance().getService().getLicenseService().getLicenseDisplayHTML());
                            }
                        });
                    } catch (Exception ex) {

                    } finally {
                        // Runs whether login succeeded or failed, so the wait cursor set before
                        // the thread started is cleared either way.
                        DesktopApp.showDefaultCursor();
                    }
                    return true;
                }
            }).start();
        } catch (Exception e) {

        }
    }

    @FXML
    private void handlePurchaseButtonClicked(ActionEvent event) {
        DesktopApp.openPlansSettings();
    }

    @FXML
    private void handleSaveClicked(MouseEvent event) {
        try {
            // A false result is turned into an exception so that an invalid code and a service
            // failure both reach the same error popup.
            boolean success = DesktopApp.getInstance().getService().getUserService().applyPromoCode(this.codeTextField.getText());
            if (!success) {
                throw new Exception(RB.getString("license.error.novalid"));
            }
            DesktopApp.showPopup(RB.getString("license.popup.codeapplied"));
            WebEngine webEngine = licenseWebView.getEngine();
            // Reloaded only after the code was accepted, so the view shows the license with the
            // code applied.
            webEngine.loadContent(DesktopApp.getInstance().getService().getLicenseService().getLicenseDisplayHTML());
        } catch (Exception ex) {
            DesktopApp.showError(RB.getString("license.error.pre") + ":" + ex.getMessage());
        }

    }
}
