/*
 * Fills one message-status row from a user details map: first name, delivery status, an avatar
 * found by user id, and device name.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class MessageStatusItemController implements Lifecycle, Initializable {

    @FXML
    private Label nameLabel;
    @FXML
    private Label delStatus;
    @FXML
    private ImageView userImg;
    @FXML
    private Label deviceName;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void onCreate(Object data) {
        // data must be a Map; any other type fails here with a ClassCastException before any label
        // is set.
        Map<String, String> userdetails = (Map<String, String>) data;
        nameLabel.setText(userdetails.get(IUser.FNAME));
        delStatus.setText(userdetails.get(IMessage.STATUS_DELIVERY));
        // The avatar image comes from AvatarLoader, keyed by the user id.
        userImg.setImage(AvatarLoader.load(userdetails.get(IUser.USERID)));
        // An exception while setting the device name is ignored, and the labels already set stay
        // as they are.
        try {
            deviceName.setText(userdetails.get(IUser.SYS_UNAME));
        } catch (Exception ex) {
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
