package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.IUser;
import com.eldanex.core.service.IService;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * Tile of one contact's device: avatar, name and device, online style and, when the map holds
 * "showcount", the unread messages of the private chat with that device.
 */
public class ContactController implements Lifecycle, Initializable {

    Map<String, String> contact;
    @FXML
    private ImageView contactIcon;
    @FXML
    private AnchorPane contactIconbg;
    @FXML
    private Label nameLabel;
    @FXML
    private Label countLabel;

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
        contactIcon.setImage(null);
    }

    @Override
    public void refresh(Object data) {
        IService service = DesktopApp.getService();
        String userid = contact.get(IUser.USERID);
        String deviceid = contact.get(IUser.DEVICEID);
        nameLabel.setText(service.getContactsService().getUserNameDeviceName(userid, deviceid));
        contactIconbg.getStyleClass().removeAll("contactOnline", "contactOffline");
        contactIconbg.getStyleClass().add(service.getContactsService().isOnline(userid, deviceid) ? "contactOnline" : "contactOffline");
        contactIcon.setImage(AvatarLoader.load(userid));
        if ("true".equals(contact.get("showcount"))) {
            try {
                int unread = service.getChatService().getUnreadMessagesCount(service.getChatService().getSpaceIdForContact(userid, deviceid));
                countLabel.setText(unread > 0 ? unread + "" : "");
            } catch (Exception ex) {
                // no private chat with this device yet
            }
        }
    }

    public Map<String, String> getContact() {
        return contact;
    }

    public void setLabelsWhite() {
        nameLabel.setTextFill(Color.WHITE);
        countLabel.setTextFill(Color.WHITE);
    }
}
