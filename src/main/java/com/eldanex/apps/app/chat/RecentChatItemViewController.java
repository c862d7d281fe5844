package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NumberUtil;
import com.eldanex.core.service.IChatService;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

import resources.RB;

/**
 * One entry of the recent chats list, built from the map passed to onCreate. It shows subject,
 * sender, a preview of the latest message and unread styling.
 */
public class RecentChatItemViewController implements Lifecycle, Initializable {

    /**
     * Only SPACEID is read from this map.
     */
    Map<String, String> chat;
    @FXML
    private ImageView chatIcon;
    @FXML
    private Label subjectLabel;
    @FXML
    private Label descLabel;
    @FXML
    private Label rightTopLabel;
    @FXML
    private Label rightCenterLabel;
    @FXML
    private BorderPane recentChatBorderPane;
    @FXML
    private ImageView instantMessage;
    @FXML
    private BorderPane contentPane;
    @FXML
    private AnchorPane chatIconbg;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    EventHandler<MouseEvent> onInstantMesgClicked = new EventHandler<MouseEvent>() {
        @Override
        public final void handle(MouseEvent t) {
            sendMesg();
        }

        private void sendMessage() {
            sendMesg();
        }
    };
    /**
     * A single handler instance is shared by the icon background and the content pane.
     */
    EventHandler<MouseEvent> onChatItemClicked = new ItemClickHandler(this);

    @Override
    public void onCreate(Object obj) {
        try {
            chat = (Map<String, String>) obj;
            // Deferred with runLater so the handlers below are attached first. The service lookups
            // in refresh run after onCreate returns.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    refresh(null);
                }
            });
            chatIconbg.setOnMouseClicked(onChatItemClicked);
            contentPane.setOnMouseClicked(onChatItemClicked);
            instantMessage.setOnMouseClicked(onInstantMesgClicked);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy(Object obj) {
        // Detaching the handlers drops the node references that keep this controller reachable.
        chatIconbg.setOnMouseClicked(null);
        contentPane.setOnMouseClicked(null);
        instantMessage.setOnMouseClicked(null);
        chatIcon.setImage(null);
    }

    @Override
    public void refresh(Object data) {
        try {
            String spaceId = chat.get(ISpace.SPACEID);
            // Cleared so repeated refreshes do not pile up contactOnline and contactOffline.
            chatIconbg.getStyleClass().clear();

            String subject = "";
            // A group chat takes its subject from the space and its avatar from the owner. A
            // private chat uses the first member's first name and that member's device online
            // state.
            if (DesktopApp.getService().getChatService().isGroupChat(spaceId)) {
                Map<String, String> chatMap = DesktopApp.getService().getSpaceService().getSpaceById(chat.get(ISpace.SPACEID));
                subject = chatMap.get(ISpace.SUBJECT);
                chatIconbg.getStyleClass().add("contactOnline");
                chatIcon.setImage(AvatarLoader.load(chatMap.get(ISpace.OWNER).toString()));
            } else {
                try {
                    // An empty member list throws here and is caught. The subject then stays ""
                    // and no online style is added.
                    List<Map<String, String>> members = DesktopApp.getService().getChatService().getMembers(spaceId);
                    Map<String, String> usermap = members.get(0);
                    subject = DesktopApp.getService().getContactsService().getFirstName(usermap.get(IUser.USERID));
                    if (DesktopApp.getInstance().getService().getContactsService().isOnline(usermap.get(IUser.USERID), usermap.get(IUser.DEVICEID))) {
                        chatIconbg.getStyleClass().add("contactOnline");
                    } else {
                        chatIconbg.getStyleClass().add("contactOffline");
                    }
                } catch (Exception e) {
                }
            }

            if (subject != null) {
                DesktopApp.setTruncatedText(subjectLabel, subject, 15);
            }

            try {
                // The first element of the first page counts as the last message. An empty page
                // throws, which skips the whole preview, including unread styling.
                IPagedResult recentMessages = DesktopApp.getInstance().getService().getChatService().getMessages(spaceId, IMessage.CREATED, false, 10);
                List list = recentMessages.next();
                Map<String, String> lastMessage = (Map<String, String>) list.get(0);

                // Replaces the avatar set above with the sender's avatar.
                chatIcon.setImage(AvatarLoader.load(lastMessage.get(IUser.USERID)));
                String senderFName = DesktopApp.getService().getContactsService().getFirstName(lastMessage.get(IUser.USERID));
                // For a group chat this is then replaced by "subject - sender", e.g. "Team - Ann".
                subjectLabel.setText(senderFName);
                String displaySub = subject.concat(" - " + senderFName);
                if(DesktopApp.getService().getChatService().isGroupChat(lastMessage.get(ISpace.SPACEID)))
                {
                    subjectLabel.setText(displaySub);
                }

                // HASFILES "1" shows "Sent a file" when FLOW is 1 and "Received a file" otherwise.
                // Non-numeric values throw, and the rest of the preview is skipped.
                Byte hasFiles = Byte.parseByte(lastMessage.get(IMessage.HASFILES));
                if (hasFiles.equals((byte) 1)) {
                    Byte Flow = Byte.parseByte(lastMessage.get(IMessage.FLOW));
                    String txt;
                    if (Flow.equals((byte) 1)) {
                        txt = "Sent";
                    } else {
                        txt = "Received";
                    }
                    descLabel.setText(txt + " a file");
                } else {
                    String desc = lastMessage.get(IMessage.DESCRIPTION);
                    // Longer text is cut to 50 characters plus "...", so an 80-character
                    // description shows as 53 characters.
                    if (desc.length() > 50) {
                        desc = desc.substring(0, 50);
                        desc = desc + "...";
                    }
                    descLabel.setText(desc);
                }

                Byte isRead = Byte.parseByte(lastMessage.get(IMessage.STATUS_READ));

                // STATUS_READ "0" marks the preview as unread.
                if (isRead.equals((byte) 0)) {
                    descLabel.getStyleClass().add("unreadMessage");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the space again by id. A null or empty result opens nothing.
     */
    final void itemClicked() {
        try {
            Map<String, String> ch = DesktopApp.getService().getSpaceService().getSpaceById(chat.get(ISpace.SPACEID));
            if (ch != null && !ch.isEmpty()) {
                DesktopApp.showMainCenter(DesktopApp.chatFxml, ch);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a modal dialog. Cancel sends nothing, while OK with empty text still sends "".
     */
    private void sendMesg() {
        TextInputDialog dialog = new TextInputDialog("");
        dialog.initOwner(DesktopApp.getPrimaryStage());
        dialog.setTitle("Send Message");
        dialog.setHeaderText("Send Message");
        dialog.setContentText("Type here");
        dialog.setGraphic(null);
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            try {
                // The finally block restores the default cursor as soon as the thread starts, not
                // when sending ends.
                DesktopApp.showWaitCursor();

                Task task = new Task() {

                    @Override
                    protected Object call() throws Exception {
                        try {
                            IChatService cs = DesktopApp.getInstance().getService().getChatService();
                            // addMessage runs off the FX thread. All UI feedback goes back through
                            // runLater.
                            cs.addMessage(new ChatMessage(chat.get(ISpace.SPACEID), (new NumberUtil()).getUniqueId(), DesktopApp.getInstance().getService().getUserService().getSelfID(), DesktopApp.getInstance().getService().getNetworkService().getSelfDeviceID(), result.get(), (byte) 1, null, null, System.currentTimeMillis()));
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DesktopApp.showDefaultCursor();
                                        DesktopApp.showPopup("Message sent");
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // The shown text is the bundle lookup followed directly by the
                                    // exception message.
                                    DesktopApp.showError(RB.getString("Message send failed") + ex.getMessage());
                                }
                            });
                        }
                        // The task result is always true. Failure is reported only through the
                        // error dialog.
                        return true;
                    }
                };

                Thread th1 = new Thread(task);
                th1.start();
            } catch (Exception ex) {
                DesktopApp.showError(RB.getString("Message send failed") + ex.getMessage());
            } finally {
                DesktopApp.showDefaultCursor();
            }
        }
    }
}
