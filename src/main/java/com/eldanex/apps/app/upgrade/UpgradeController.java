/*
 * Loads a remote plan-upgrade web page into the FXML-injected WebView during initialization, and
 * tags the request with fixed tracking query parameters.
 */
package com.eldanex.apps.app.upgrade;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

public class UpgradeController implements Initializable {

    @FXML
    private WebView upgradeWebView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        upgradeWebView.getEngine().load("https://www.sendora.example/plan/?utm_source=Sendora%20Desktop%20App&utm_medium=Plans%20Upgrade%20Button&utm_campaign=Test%20Plans%20Buttons&utm_term=Home%20left%20nav&utm_content=Home%20left%20nav");
    }
}
