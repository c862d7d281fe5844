package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import resources.RB;

/**
 * Row of one pending contact request; accepting adds the user as a contact.
 */
public class ContactRequestSummaryController implements Lifecycle, Initializable {

    Map<String, String> request;
    @FXML
    private ImageView contactIcon;
    @FXML
    private Label messageLabel;
    @FXML
    private Button acceptButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Object data) {
        request = (Map<String, String>) data;
        refresh(data);
    }

    @Override
    public void onDestroy(Object data) {
        contactIcon.setImage(null);
    }

    @Override
    public void refresh(Object data) {
        messageLabel.setText(DesktopApp.getService().getContactsService().getPendingConnectionMessage(request));
        contactIcon.setImage(AvatarLoader.load(request.get(IUser.USERID)));
    }

    @FXML
    private void handleAcceptClicked(ActionEvent event) {
        try {
            DesktopApp.showWaitCursor();
            DesktopApp.getService().getContactsService().addContact(request.get(IUser.USERID), request.get(IUser.DEVICEID), true);
            acceptButton.setDisable(true);
            DesktopApp.showPopup(RB.getString("contactrequest.popup.accepted"));
        } catch (Exception ex) {
            DesktopApp.showError(RB.getString("contactsadd.popup.error") + ex.getMessage());
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }
}
