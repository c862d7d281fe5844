package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

/**
 * Chip of one chosen recipient. Its remove mark hands the contact back to the callback as
 * REMOVED.
 */
public class ContactSummaryController implements Lifecycle, Initializable {

    Map<String, String> contact;
    private ICallback<ViewEventType, Object> callback;
    @FXML
    private Label nameLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Object data) {
        contact = (Map<String, String>) data;
        refresh(data);
    }

    @Override
    public void onDestroy(Object data) {
        callback = null;
    }

    @Override
    public void refresh(Object data) {
        nameLabel.setText(DesktopApp.getService().getContactsService().getFullName(contact.get(IUser.USERID)));
    }

    public void setCallBack(ICallback<ViewEventType, Object> callback) {
        this.callback = callback;
    }

    @FXML
    private void handleRemoveClicked(MouseEvent event) {
        if (callback != null) {
            callback.handleEvent(ViewEventType.REMOVED, contact);
        }
    }
}
