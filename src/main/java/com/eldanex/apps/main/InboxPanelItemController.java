/*
 * Renders one space entry from a string map handed to onCreate, which stores the map, reads owner,
 * type, description and modified time, and fetches the space's members from the chat service. It
 * then fills the icon, comment and subject in separate try blocks so that one failure does not
 * stop the others. Depending on the space type it loads a small-thumbnails view fed with member
 * transfer logs and shows counts of further and pending files. showActionMenu builds a context
 * menu for deleting the space or opening its download folder; onDestroy releases the map, callback
 * and menu.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.util.thumbnails.SmallThumbnailsController;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IFileService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class InboxPanelItemController implements Lifecycle, Initializable {

    @FXML
    public HBox inboxItemContainer;
    @FXML
    public BorderPane centerBorderPane;
    @FXML
    private ImageView spaceTypeIcon;
    @FXML
    private TextFlow descContainer;
    @FXML
    private Label nameLabel;
    @FXML
    private Label timeLabel;
    @FXML
    private Label subjectLabel;
    @FXML
    public Label commentLabel;
    @FXML
    private CheckBox itemSelectionBox;
    @FXML
    private Label rightTopLabel;
    @FXML
    private ImageView rightBottomImage;
    @FXML
    private Label fileCountLabel;
    @FXML
    private Label pendingSend;
    @FXML
    private Label pendingReceive;
    @FXML
    public FlowPane filesFlowPane;
    @FXML
    private VBox centerContainer;
    @FXML
    private VBox leftContainer;

    /**
     * Set only when setupFilesFlowPane loads a thumbnails view; it stays null otherwise, which
     * onDestroy checks.
     */
    public SmallThumbnailsController stc;
    /**
     * Receives "REFRESH" after a delete from the context menu; it may be null.
     */
    private ICallback callback;

    /**
     * Both items are created in onCreate and re-wired in showActionMenu, so the menu needs
     * onCreate to have run first; onDestroy sets deleteItem and contextMenu to null.
     */
    MenuItem deleteItem;
    MenuItem openFolder;

    ContextMenu contextMenu;
    String ownerUserId;
    IContactsService contactsService;
    IFileService fileService;

    /**
     * Replaced by the caller's map in onCreate and refresh and set to null in onDestroy; the menu
     * handlers read it when clicked.
     */
    Map<String, String> space = new HashMap();
    /**
     * Filled from the chat service in onCreate and read by setupFilesFlowPane and setSubjectLabel.
     */
    List<Map<String, String>> members = new ArrayList();

    /**
     * Parsed with Byte.parseByte outside any try, so a missing or non-numeric type throws out of
     * onCreate before the labels are filled.
     */
    byte spaceType;
    String spaceid;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Object data) {
        leftContainer.setPadding(new Insets(5));
        contactsService = DesktopApp.getService().getContactsService();
        fileService = DesktopApp.getService().getFilesService();

        // Unchecked cast: data must be a Map<String, String> holding the ISpace keys read below.
        space = (Map<String, String>) data;
        spaceid = space.get(ISpace.SPACEID);
        ownerUserId = space.get(ISpace.OWNER);
        spaceType = Byte.parseByte(space.get(ISpace.TYPE));
        nameLabel.setText(contactsService.getFirstName(ownerUserId));
        commentLabel.setText(space.get(ISpace.DESCRIPTION));
        String modified = space.get(ISpace.MODIFIED);
        // MODIFIED must be epoch milliseconds as a decimal string; a null or non-numeric value
        // throws from Long.valueOf and ends onCreate.
        String elapsedTime2 = TimeUtil.getElapsedTime(new Date(Long.valueOf(modified)));
        timeLabel.setText(elapsedTime2);
        contextMenu = new ContextMenu();
        deleteItem = new MenuItem("Delete");
        openFolder = new MenuItem("Open folder");

        // The pending labels are hidden here and shown again only when setPendingFileCount finds
        // nonzero counts.
        members = DesktopApp.getService().getChatService().getMembers(spaceid);
        pendingSend.setVisible(false);
        pendingReceive.setVisible(false);

        try {
            setSpaceTypeIcon();
        } catch (Exception exx) {

        }

        // Runs before setSubjectLabel, which for conversations can replace this text with the
        // newest chat line, so that line wins over the space description.
        try {
            setCommentLabel();
        } catch (Exception ex) {

        }

        try {
            setSubjectLabel();
        } catch (Exception commException) {

        }

        // Conversation and group spaces show one thumbnail, and only when their newest message has
        // files; share spaces show none; every other type shows up to ten.
        try {
            //check if last message has attachment, if not, do not show thumbnails area
            if ((spaceType == ISpace.SPACE_TYPE_CONVERSATION) || (spaceType == ISpace.SPACE_TYPE_GROUP)) {
                boolean lastMsgHasFiles = checkIfLastMessageHasFile();
                if (lastMsgHasFiles) {
                    setupFilesFlowPane(1);
                }
            } else if ((spaceType == ISpace.SPACE_TYPE_SHARE)) {
                //do nothing
            } else {
                setupFilesFlowPane(10);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy(Object data) {
        space = null;
        callback = null;
        // Detaches the delete handler before the menu and item references are dropped; a failure
        // in the thumbnails controller's own teardown is ignored.
        deleteItem.setOnAction(null);
        contextMenu.getItems().clear();
        if (stc != null) {
            try {
                stc.onDestroy(data);
            } catch (Exception e) {
            }
        }
        deleteItem = null;
        contextMenu = null;
    }

    @FXML
    public void showActionMenu(MouseEvent event) {
        // Handlers are set again on each call; they read the space field when clicked, not when
        // the menu opens.
        deleteItem.setOnAction((ActionEvent event1) -> {
            DesktopApp.deleteSpace2(space, null, true);
            if (callback != null) {
                callback.handleEvent("REFRESH", null);
            }
        });

        openFolder.setOnAction((ActionEvent event1) -> {
            try {
                File folder = getDownloadFolderForSpace();
                DesktopApp.openBrowser(folder.toURI());
            } catch (Exception folderException) {
                DesktopApp.showError(folderException.getMessage());
            }
        });

        // Clearing before adding keeps the menu at exactly two items across repeated opens.
        contextMenu.getItems().clear();
        contextMenu.getItems().add(deleteItem);
        contextMenu.getItems().add(openFolder);
        contextMenu.show(inboxItemContainer.getScene().getWindow(), event.getScreenX(), event.getScreenY());
    }

    @Override
    public void refresh(Object data) {
        // Swaps only the map; labels, spaceid and spaceType keep the values from onCreate.
        space = (Map) data;
    }

    /**
     * xfers is shared across the member loop: each pass adds the member's received and sent logs,
     * sorts newest first and cuts the list to showMaxFiles. With a cap of 1, member A yielding
     * times 200 and 100 leaves [200]; member B adding 300 gives [300, 200], cut to [300].
     */
    private void setupFilesFlowPane(int showFileCount) {
        try {
            int showMaxFiles = showFileCount;
            List<Map<String, String>> xfers = new ArrayList();
            for (Map member : members) {
                Date earlier = new Date();
                // The search window runs from the space's CREATED time to its MODIFIED time, both
                // parsed as epoch milliseconds.
                earlier.setTime(Long.parseLong(space.get(ISpace.CREATED)));

                Date now = new Date();
                now.setTime(Long.parseLong(space.get(ISpace.MODIFIED)));

                IPagedResult xferLogsReceived = fileService.getXferLogs(spaceid,
                        (String) member.get(IUser.USERID),
                        (String) member.get(IUser.DEVICEID),
                        earlier,
                        now,
                        IFile.FILE_STATUS_RECEIVED,
                        IUser.CREATED,
                        false,
                        showMaxFiles
                );

                IPagedResult xferLogsSent = fileService.getXferLogs(spaceid,
                        (String) member.get(IUser.USERID),
                        (String) member.get(IUser.DEVICEID),
                        earlier,
                        now,
                        IFile.FILE_STATUS_SENT,
                        IUser.CREATED,
                        false,
                        showMaxFiles
                );

                List<Map<String, String>> receivedRes = new ArrayList();
                List<Map<String, String>> sentRes = new ArrayList();

                // If fetching a page fails, the list stays empty and that member adds nothing for
                // that direction.
                try {
                    receivedRes = xferLogsReceived.next();
                } catch (Exception e) {
                }

                try {
                    sentRes = xferLogsSent.next();
                } catch (Exception e) {
                }

                xfers.addAll(receivedRes);
                xfers.addAll(sentRes);
                Collections.sort(xfers, getCreatedComparator());

                // For each entry with a non-empty file id, a non-empty URI from the file service's
                // record replaces the one in the log entry.
                for (Map<String, String> xfer : xfers) {
                    if ((String) xfer.get(IFile.FILEID) != null && !((String) xfer.get(IFile.FILEID)).isEmpty()) {
                        String envUrl = (String) fileService.getFile(spaceid, (String) xfer.get(IFile.FILEID)).get(IFile.URI);
                        if (envUrl != null && !envUrl.isEmpty()) {
                            xfer.put(IFile.URI, envUrl);
                        }
                    }
                }

                try {
                    if (xfers.size() > showMaxFiles) {
                        xfers = xfers.subList(0, showMaxFiles);
                    }
                } catch (Exception e) {
                }
            } //each member ends

            // The view is loaded even when xfers is empty, for example when the space has no
            // members; its controller gets the space id and list before its root node joins the
            // flow pane.
            FxmlViewHolder loadViewWithController = DesktopApp.loadViewWithController(DesktopApp.smallThumbnailsFxml, xfers);
            stc = (SmallThumbnailsController) SmallThumbnailsController.class.cast(loadViewWithController.controller);
            stc.setSpaceID(space.get(ISpace.SPACEID));
            stc.refresh(xfers);
            filesFlowPane.getChildren().add(loadViewWithController.parent);

            //file count
            try {
                // Balance is measured against the cap, not the number actually shown: a total of
                // 12 with a cap of 10 gives "2 more files", 11 gives "1 more file", and 10 or
                // fewer leaves the label untouched.
                int spaceFilesCountTotal = fileService.getFilesCountTotal(spaceid);
                int balance = spaceFilesCountTotal - showMaxFiles;
                if (balance > 0) {
                    if (balance == 1) {
                        fileCountLabel.setText(balance + " more file");
                    } else {
                        fileCountLabel.setText(balance + " more files");
                    }
                }

                // Pending counts are fetched only on this path, so spaces without a thumbnails
                // area keep both pending labels hidden, as they do if the total count throws.
                setPendingFileCount();

            } catch (Exception ex) {
            }

        } catch (Exception xx) {
            xx.printStackTrace();
        }
    }

    /**
     * Sent spaces ask the space service, not the members field, whether recipients exist and pick
     * the empty variant when none do; comment spaces reuse the received icon, and any other type
     * leaves the image as loaded.
     */
    private void setSpaceTypeIcon() {
        if (spaceType == ISpace.SPACE_TYPE_RECEIVED) {
            spaceTypeIcon.setImage(AvatarLoader.receivedIcon);
        } else if (spaceType == ISpace.SPACE_TYPE_SENT) {
            //check if recipients are there in space, if not, set icon different
            List<Map<String, String>> spaceMembers = DesktopApp.getInstance().getService().getSpaceService().getMembers(spaceid);
            if (spaceMembers.isEmpty()) {
                spaceTypeIcon.setImage(AvatarLoader.sentEmptyIcon);
            } else {
                spaceTypeIcon.setImage(AvatarLoader.sentIcon);
            }
        } else if (spaceType == ISpace.SPACE_TYPE_FILEUPLOAD) {
            spaceTypeIcon.setImage(AvatarLoader.fileUploadIcon);
        } else if (spaceType == ISpace.SPACE_TYPE_SYNC) {
            spaceTypeIcon.setImage(AvatarLoader.syncIcon);
        } else if (spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
            spaceTypeIcon.setImage(AvatarLoader.conversationIcon);
        } else if (spaceType == ISpace.SPACE_TYPE_COMMENT) {
            spaceTypeIcon.setImage(AvatarLoader.receivedIcon);
        } else if (spaceType == ISpace.SPACE_TYPE_SHARE) {
            spaceTypeIcon.setImage(AvatarLoader.shareIcon);
        }
    }

    private void setSubjectLabel() {
        try {
            String thesubject = space.get(ISpace.SUBJECT);
            try {
                // A parent's subject replaces the space's own subject when the lookup succeeds; if
                // it throws, the own subject is kept.
                String parentSpaceid = space.get(ISpace.PARENTSPACEID);
                Map<String, String> parentSpace = DesktopApp.getInstance().getService().getSpaceService().getSpaceById(parentSpaceid);
                thesubject = parentSpace.get(ISpace.SUBJECT);
            } catch (Exception xx) {
            }

            // Conversations move the subject into the name label and take the comment from the
            // newest chat; with exactly one member the subject becomes "Private chat" and the name
            // shows that member's user and device name.
            if (spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
                nameLabel.setText(thesubject);
                thesubject = "";
                setDescriptionByLastChat();
                if (members.size() == 1) {
                    thesubject = "Private chat";
                    Map<String, String> member = members.get(0);
                    String userNameDeviceName = DesktopApp.getService().getContactsService().getUserNameDeviceName((String) member.get(IUser.USERID), (String) member.get(IUser.DEVICEID));
                    if (members.size() > 1) {
                        userNameDeviceName = userNameDeviceName.concat(" and " + (members.size() - 1) + " more");
                    }
                    nameLabel.setText(userNameDeviceName);
                }
            } else if (spaceType == ISpace.SPACE_TYPE_SYNC) {
                //show target device name here
                List<Map<String, String>> otherMembers = DesktopApp.getService().getChatService().getMembers(spaceid);
                String deviceName = "";
                if (otherMembers.size() > 0) {
                    Map<String, String> memberDevice = otherMembers.get(0);
                    deviceName = DesktopApp.getService().getContactsService().getUserNameDeviceName(
                            (String) memberDevice.get(IUser.USERID),
                            (String) memberDevice.get(IUser.DEVICEID));
                    if (otherMembers.size() > 1) {
                        deviceName = deviceName.concat(" and " + (otherMembers.size() - 1) + " more");
                    }
                }
                nameLabel.setText(deviceName);
            }

            // A null subject makes isEmpty throw, and the outer catch leaves subjectLabel
            // unchanged.
            if (!thesubject.isEmpty()) {
                subjectLabel.setText(thesubject + " - ");
            }
        } catch (Exception ex) {

        }
    }

    private void setDescriptionByLastChat() {
        try {
            // Uses only the first entry of the first page returned for this query.
            IPagedResult messages = DesktopApp.getService().getChatService().getMessages(spaceid, ISpace.MODIFIED, false, 1);
            List<Map<String, String>> messageList = new ArrayList();
            try {
                messageList = messages.next();
            } catch (Exception e) {
            }

            if (messageList.size() > 0) {
                Map<String, String> messageMap = messageList.get(0);
                String msgUserId = (String) messageMap.get(IUser.USERID);
                String userFirstName = DesktopApp.getService().getContactsService().getFirstName(msgUserId);
                String messageDesc = (String) messageMap.get(IMessage.DESCRIPTION);
                // When the message has no usable text, the comment label keeps its earlier value;
                // otherwise it shows "<first name>: <text>".
                if (messageDesc == null || messageDesc.isEmpty() || messageDesc == null || messageDesc.equalsIgnoreCase("null")) {
                    String hasAttachment = (String) messageMap.get(IMessage.HASFILES);
                    byte hasAttachmentByte = Byte.parseByte(hasAttachment);
                    if (hasAttachmentByte == 1) {

                    }
                } else {
                    commentLabel.setText(userFirstName + ": " + messageDesc);
                }
            }
        } catch (Exception ex) {

        }

    }

    @FXML
    public void handleSpaceClicked() {
        try {
            // If opening throws, setRead is not reached and the space stays unread.
            DesktopApp.openSpace(space);
            DesktopApp.getService().getSpaceService().setRead(spaceid, true);
        } catch (Exception ex) {

        }
    }

    private void setCommentLabel() {
        String description = space.get(ISpace.DESCRIPTION);
        // Cut to the first 100 characters; the "<html>" check runs on the cut text, which keeps
        // the same prefix, and sync spaces end up with an empty comment either way.
        if (description.length() > 100) {
            description = description.substring(0, 100);
        }
        commentLabel.setText(description);

        if (description.startsWith("<html>")) {
            commentLabel.setText("HTML content click to view");
        }

        if (spaceType == ISpace.SPACE_TYPE_SYNC) {
            commentLabel.setText("");
        }
    }

    private boolean checkIfLastMessageHasFile() {
        try {
            IPagedResult messages = DesktopApp.getService().getChatService().getMessages(spaceid, ISpace.MODIFIED, false, 1);
            List<Map<String, String>> messageList = new ArrayList();
            try {
                messageList = messages.next();
            } catch (Exception e) {
            }

            if (messageList.size() > 0) {
                Map<String, String> messageMap = messageList.get(0);
                // A missing or non-numeric HASFILES throws and is caught, so the method returns
                // false; only a parsed value of 1 returns true.
                Byte msgHasAttachment = Byte.parseByte((String) messageMap.get(IMessage.HASFILES));
                if (msgHasAttachment == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    private File getDownloadFolderForSpace() throws Exception {
        // The folder is looked up by the space's owner, subject and id, so it depends on those map
        // values being present.
        File folder = DesktopApp.getInstance().getService().getDownloadService().getDownloadSpaceFolder(
                space.get(ISpace.OWNER),
                space.get(ISpace.SUBJECT),
                space.get(ISpace.SPACEID)
        );
        return folder;
    }

    public void setSelected(boolean select) {
        itemSelectionBox.setSelected(select);
    }

    public boolean isSelected() {
        return itemSelectionBox.isSelected();
    }

    /**
     * Returns the live map, which is null after onDestroy.
     */
    public Map<String, String> getSpace() {
        return space;
    }

    // newest first by created time
    private Comparator getCreatedComparator() {
        Comparator comparator = new Comparator() {

            private int compareCreated(Map<String, String> c1, Map<String, String> c2) {
                try {
                    // An entry whose CREATED is missing or not numeric compares as equal to any
                    // other entry.
                    Long c1Created = Long.parseLong(c1.get(IUser.CREATED));
                    Long c2Created = Long.parseLong(c2.get(IUser.CREATED));
                    // Arguments are swapped so the larger time sorts first: c1 = 300 and c2 = 200
                    // gives compare(200, 300) = -1, putting c1 ahead.
                    return Long.compare(c2Created, c1Created);
                } catch (Exception e) {
                }
                return 0;
            }

            @Override
            public final int compare(Object o1, Object o2) {
                return compareCreated((Map) o1, (Map) o2);
            }
        };

        return comparator;
    }

    private void setPendingFileCount() {
        try {
            // Integer.MAX_VALUE is passed so the totals are not held back by a limit; any failure
            // leaves both labels hidden.
            int pendingRec = fileService.getFilesByStatus(IUser.CREATED, true, spaceid, IFile.FILE_STATUS_PENDING_RECEIVE, Integer.MAX_VALUE).getTotal();

            int pendingSen = fileService.getFilesByStatus(IUser.CREATED, true, spaceid, IFile.FILE_STATUS_PENDING_SEND, Integer.MAX_VALUE).getTotal();

            if (pendingSen > 0) {
                pendingSend.setVisible(true);
                pendingSend.setText("Pending send: " + pendingSen + " files");
            }
            if (pendingRec > 0) {
                pendingReceive.setVisible(true);
                pendingReceive.setText("Pending receive: " + pendingRec + " files");
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Clearing removes every existing style class on the three labels, including any set in FXML,
     * before the read or unread class is added.
     */
    public void setReadStatus(boolean read) {
        if (read) {
            nameLabel.getStyleClass().clear();
            nameLabel.getStyleClass().add("name");
            subjectLabel.getStyleClass().clear();
            subjectLabel.getStyleClass().add("subject");
            commentLabel.getStyleClass().clear();
            commentLabel.getStyleClass().add("comment");
        } else {
            nameLabel.getStyleClass().clear();
            nameLabel.getStyleClass().add("nameUnread");
            subjectLabel.getStyleClass().clear();
            subjectLabel.getStyleClass().add("subjectUnread");
            commentLabel.getStyleClass().clear();
            commentLabel.getStyleClass().add("commentUnread");
        }
    }

}
