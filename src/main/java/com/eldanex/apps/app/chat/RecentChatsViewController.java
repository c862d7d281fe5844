/*
 * Listens for message events and puts a recent-chat item view at the top of the list for each new
 * message. onCreate sets up two bounded lists, one of row views and one of seen message ids, and
 * subscribes this object to MESSAGE events. handleEvent checks each message, records its id, and
 * builds the row on the JavaFX application thread.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;

public class RecentChatsViewController implements Lifecycle, ICallback<Object, Object>, Initializable {

    @FXML
    private ListView<Node> chatsContainer;
    ObservableList<Node> items_list;
    ObservableList<String> messageIds;
    /**
     * Capacity of both bounded lists.
     */
    int recentChatListSize = 100;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void onCreate(Object obj) {
        items_list = new BoundedObservableList<>(recentChatListSize);
        // Ids of messages already shown, used to skip duplicate events; once more than 100 ids
        // have been appended, the oldest is dropped.
        messageIds = new BoundedObservableList<>(recentChatListSize);
        chatsContainer.setItems(items_list);
        // Registers this controller as the callback for MESSAGE events, so handleEvent receives
        // them.
        EventService.subscribe(IEvent.EVENT.MESSAGE, this);
        refresh(null);
    }

    @Override
    public void onDestroy(Object obj) {
    }

    @Override
    public void refresh(Object data) {
    }

    @Override
    public void handleEvent(final Object obj, Object data) {
        try {
            // Only events whose name matches MESSAGE, ignoring case, are handled.
            if (obj.toString().equalsIgnoreCase(IEvent.EVENT.MESSAGE.name())) {
                final Map message = (Map) data;
                Map chat = DesktopApp.getService().getSpaceService().getSpaceById((String) message.get(ISpace.SPACEID));
                String body = (String) message.get(IMessage.DESCRIPTION);
                // A message needs a non-empty description, an existing space and an unseen id; a
                // null description throws, is caught below, and the event is dropped.
                if (!body.isEmpty() && chat != null && !messageIds.contains(message.get(IMessage.MESGID))) {
                    // The id is recorded before the view is built, so a duplicate that arrives
                    // before the scheduled task runs is still skipped.
                    messageIds.add((String) message.get(IMessage.MESGID));
                    // The view is loaded and the list changed on the JavaFX application thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parent root = DesktopApp.loadViewWithController(DesktopApp.recentChatItemViewFxml, message).parent;
                                // Index 0 puts the newest message at the top.
                                items_list.add(0, root);
                            } catch (Exception ex) {
                                // If loading fails, the id is forgotten, so a later event for the
                                // same message can try again.
                                messageIds.remove(message.get(IMessage.MESGID));
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
        }
    }
}
