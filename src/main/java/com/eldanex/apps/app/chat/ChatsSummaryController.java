/*
 * Shows the user's online contacts and conversations in a list, and opens a private chat when a
 * contact row is clicked. onCreate creates the backing list, attaches the click handler and fills
 * the list; refresh closes the old views and rebuilds it. The click handler passes the selected
 * row's contact to itemClicked. itemClicked finds or, after the user confirms, creates the chat,
 * and it logs and shows any error. onDestroy closes the views and removes the handler.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.app.contacts.ContactController;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class ChatsSummaryController implements Lifecycle, Initializable {

    @FXML
    private ListView<Node> chatsContainer;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Attached to chatsContainer in onCreate and removed in onDestroy.
     */
    EventHandler<MouseEvent> onSummaryItemClicked = new EventHandler<MouseEvent>() {
        private ChatsSummaryController controller;

        @Override
        public final void handle(MouseEvent t) {
            // The clicked row is the selected one; its user data is the contact view's controller.
            Node item = chatsContainer.getSelectionModel().getSelectedItem();
            // Clicks on empty space, or on rows whose user data is not a ContactController, do
            // nothing.
            if (item != null && item.getUserData() instanceof ContactController contact) {
                itemClicked(contact.getContact());
            }
        }

        private static void reset() {
        }
    };

    private void itemClicked(Map<String, String> device) {
        try {

            Map<String, String> ch = DesktopApp.getService().getChatService().getPrivateChat(device.get(IUser.USERID), device.get(IUser.DEVICEID));

            if (ch == null || ch.isEmpty()) {
                // The prompt is the localized text plus the user and device name; declining it
                // leaves ch empty, so nothing opens.
                if (DesktopApp.confirm(RB.getString("chat.info.createprivatechat") + " " + DesktopApp.getService().getContactsService().getUserNameDeviceName(device.get(IUser.USERID), device.get(IUser.DEVICEID)))) {
                    ch = DesktopApp.getService().getChatService().addPrivateChat(device.get(IUser.USERID), device.get(IUser.DEVICEID));
                }
            }
            if (ch != null && !ch.isEmpty()) {
                DesktopApp.showMainCenter(DesktopApp.chatFxml, ch);
            }

        } catch (Exception ex) {
            // Failures are logged as warnings and shown to the user; String.valueOf turns a null
            // message into "null" rather than passing null.
            LogService.log("chats summary: " + ex, Level.WARNING);
            DesktopApp.showError(String.valueOf(ex.getMessage()));
        }
    }
    /**
     * Same list instance as chatsContainer's items after onCreate; each node is closed through
     * DesktopApp.closeView before removal.
     */
    ObservableList<Node> items_list;

    @Override
    public void onCreate(Object obj) {
        items_list = FXCollections.observableArrayList();
        chatsContainer.setItems(items_list);
        // The handler is attached before the first refresh fills the list.
        chatsContainer.setOnMouseClicked(onSummaryItemClicked);
        refresh(obj);
    }

    @Override
    public void onDestroy(Object obj) {
        // chatsContainer's items are the same list as items_list, so this closes every loaded view
        // before both are cleared.
        Iterator<Node> itr = chatsContainer.getItems().iterator();
        while (itr.hasNext()) {
            DesktopApp.closeView(itr.next());
        }
        chatsContainer.setOnMouseClicked(null);
        chatsContainer.getItems().clear();
        items_list.clear();
    }

    @Override
    public void refresh(Object data) {
        try {

            // The previous views are closed before the list is rebuilt.
            for (Node node : items_list) {
                DesktopApp.closeView(node);
            }
            items_list.clear();

            List<Map<String, String>> contacts = DesktopApp.getService().getContactsService().getMyContacts();
            Map<String, String> contact = null;
            Parent root = null;
            boolean online = false;
            for (Map<String, String> map : contacts) {
                try {
                    contact = DesktopApp.getService().getContactsService().getDevice(map.get(IUser.USERID), map.get(IUser.DEVICEID));
                    // Contacts that are not online are skipped entirely, so only online entries
                    // appear.
                    online = DesktopApp.getService().getContactsService().isOnline(contact.get(IUser.USERID), contact.get(IUser.DEVICEID));
                    if (online) {
                        if (!(contact.containsKey(ISpace.TYPE) && contact.get(ISpace.TYPE).equalsIgnoreCase(Byte.toString(ISpace.SPACE_TYPE_CONVERSATION)))) {
                            // Puts showcount=true into the contact map before it is handed to the
                            // contact view.
                            contact.put("showcount", "true");
                            FxmlViewHolder scaler = DesktopApp.loadViewWithController(DesktopApp.contactFxml, contact);
                            try {
                                // If the controller is not a ContactController or the call fails,
                                // the row is still added with its default labels.
                                ContactController controller = ContactController.class.cast(scaler.controller);
                                controller.setLabelsWhite();
                            } catch (Exception ex) {
                            }
                            items_list.add(scaler.parent);
                        } else {
                            root = DesktopApp.loadViewWithController(DesktopApp.chatSummaryItemFxml, contact).parent;
                            items_list.add(root);
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one contact is logged and skips only that contact.
                    LogService.log("chats summary: " + ex, Level.WARNING);
                }
            }
        } catch (Exception ex) {
        }
    }
}
