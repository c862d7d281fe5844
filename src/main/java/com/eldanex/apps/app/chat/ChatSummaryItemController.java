package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class ChatSummaryItemController implements Lifecycle,
        Initializable
{
    Map<String, String> chat;
    @FXML
    private ImageView chatIcon;
    @FXML
    private Label bottomLabel;
    @FXML
    private Label topRightLabel;
    @FXML
    private AnchorPane chatIconbg;

    public void initialize(URL url, ResourceBundle rb)
    {
    }

    @Override
    public void onCreate(Object data)
    {
        // Data must be a map carrying ISpace.SPACEID.
        this.chat = (Map<String, String>) data;
        refresh(data);
    }

    @Override
    public void onDestroy(Object data)
    {
    }

    @Override
    public void refresh(Object data)
    {
        refresh();
    }

    private void refresh()
    {

        try
        {
            String spaceId = chat.get(ISpace.SPACEID);

            // The field is replaced by the service's map, so later refreshes read SPACEID from it;
            // that map must carry the key too.
            chat = DesktopApp.getService().getChatService().getChatDisplayDetails(spaceId);

            // Cleared first so online and offline classes do not pile up across refreshes; group
            // chats end with none.
            chatIconbg.getStyleClass().clear();
            String chatName;
            if (DesktopApp.getService().getChatService().isGroupChat(spaceId))
            {
                chatName = chat.get(ISpace.SUBJECT);
                chatIcon.getStyleClass().add("groupChat");

                chatIcon.setImage(AvatarLoader.load(chat.get(ISpace.OWNER).toString()));
            } else
            {
                List<Map<String, String>> members = DesktopApp.getService().getChatService().getMembers(spaceId);
                // In a one-to-one chat the first member is taken as the other party; an empty list
                // throws and is swallowed below.
                Map<String, String> m = members.get(0);
                chatName = DesktopApp.getService().getContactsService().getUserNameDeviceName(m.get(IUser.USERID),
                        m.get(IUser.DEVICEID));

                if (DesktopApp.getInstance().getService().getContactsService().isOnline(m.get(IUser.USERID),
                        m.get(IUser.DEVICEID)))
                {
                    chatIconbg.getStyleClass().add("contactOnline");
                } else
                {
                    chatIconbg.getStyleClass().add("contactOffline");
                }

                chatIcon.setImage(AvatarLoader.load(m.get(IUser.USERID)));
            }

            bottomLabel.setText(chatName);

            int unreadMessagesCount = DesktopApp.getInstance().getService().getChatService().getUnreadMessagesCount(spaceId);
            // A zero count leaves the label as it was.
            if (unreadMessagesCount > 0)
            {
                topRightLabel.setText(unreadMessagesCount + "");
            }
        } catch (Exception ex)
        {
        }
    }

    private void updateChatIcon()
    {
    }

}
