/*
 * Handlers for the top menu bar: each settings entry replaces the main center area with its
 * settings view through DesktopApp.showMainCenter, with no parameters. initialize and the help
 * handler do nothing.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class TopMenuBarController implements Initializable {
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    

    @FXML
    private void topNavHelpMenubarSelected(ActionEvent event) {
    }
    
    /**
     * The four settings handlers differ only in the FXML view they pass.
     */
    @FXML
    public void accountSettings(){
        DesktopApp.showMainCenter(DesktopApp.settingsAccountFxml, null);
    }
    
    @FXML
    public void downloadSettings(){
        DesktopApp.showMainCenter(DesktopApp.settingsDownloadFxml, null);
    }

    @FXML
    public void networkSettings(){
        DesktopApp.showMainCenter(DesktopApp.settingsNetworkFxml, null);
    }

    @FXML
    public void notificationSettings(){
        DesktopApp.showMainCenter(DesktopApp.settingsNotificationsFxml, null);
    }
    
}
