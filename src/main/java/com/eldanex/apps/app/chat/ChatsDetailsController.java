/*
 * Fills a list of contact and conversation views from the user's contacts and filters them by the
 * search field. onCreate creates the backing list and fills it, and each refresh or search closes
 * the old views before rebuilding the list. onDestroy closes the views that remain. itemClicked
 * finds or, after the user confirms, creates a private chat for a device and opens it.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

public class ChatsDetailsController implements Lifecycle, Initializable {

    @FXML
    private ListView<Node> chatsContainer;
    @FXML
    private TextField chatSearchTextField;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Looks up the private chat for the device's user and device ids.
     */
    private void itemClicked(Map<String, String> device) {
        try {

            Map<String, String> ch = DesktopApp.getService().getChatService().getPrivateChat(device.get(IUser.USERID), device.get(IUser.DEVICEID));

            // When no chat exists, the user is asked first, and one is created only if they agree.
            if (ch == null || ch.isEmpty()) {
                if(DesktopApp.confirm("Create private chat with " + DesktopApp.getService().getContactsService().getUserNameDeviceName(device.get(IUser.USERID), device.get(IUser.DEVICEID)))){
                    ch = DesktopApp.getService().getChatService().addPrivateChat(device.get(IUser.USERID), device.get(IUser.DEVICEID));
                }
            }
            // Declining the prompt, or a create call that returns nothing, leaves ch empty, so no
            // view opens.
            if (ch != null && !ch.isEmpty()) {
                DesktopApp.showMainCenter(DesktopApp.chatFxml, ch);
            }

        } catch (Exception ex) {
        }
    }
    /**
     * Backs chatsContainer; each node is a loaded view that is passed to DesktopApp.closeView
     * before it leaves the list.
     */
    ObservableList<Node> items_list;

    @Override
    public void onCreate(Object obj) {
        // Must run before refresh or onDestroy, since both use items_list.
        items_list = FXCollections.observableArrayList();
        chatsContainer.setItems(items_list);
        refresh(null);
    }

    @Override
    public void onDestroy(Object obj) {
        // Each item view is closed before the lists are cleared.
        for (Node node : items_list) {
            DesktopApp.closeView(node);
        }
        chatsContainer.setOnMouseClicked(null);
        chatsContainer.getItems().clear();
        items_list.clear();
    }

    @Override
    public void refresh(Object data) {
        try {

            // The old views are closed first, so every refresh starts from an empty list.
            for (Node node : items_list) {
                DesktopApp.closeView(node);
            }
            items_list.clear();

            String criteria = chatSearchTextField.getText();
            // A null or empty search text shows every contact without filtering.
            boolean searchModel = (criteria != null && !criteria.isEmpty()) ? true : false;


            List<Map<String, String>> contacts = DesktopApp.getService().getContactsService().getMyContacts();
            Map<String, String> contact = null;
            Parent root = null;
            for (Map<String, String> map : contacts) {
                // The per-contact try means a failed lookup or view load skips only that contact.
                try {
                    contact = DesktopApp.getService().getContactsService().getDevice(map.get(IUser.USERID), map.get(IUser.DEVICEID));
                    if(searchModel){
                        StringBuilder sb = new StringBuilder();
                        try{
                            // The fields are joined without separators, so first name "Ann" and
                            // last name "Lee" give "AnnLee", which the search "nle" also matches;
                            // if contact is null, sb stays empty and any non-empty search skips
                            // it.
                            sb.append(contact.get(IUser.FNAME))
                            .append(contact.get(IUser.LNAME))
                            .append(contact.get(IUser.USERID))
                            .append(contact.get(IUser.LOCATION))
                            .append(contact.get(IUser.SYS_UNAME))
                            .append(contact.get(IUser.SYS_OS_NAME))
                            .append(contact.get(IUser.SYS_OS_VER));
                        }catch(Exception ex){
                        }
                        // The match is a case-insensitive substring test, and contacts that don't
                        // match are left out.
                        if(!sb.toString().toLowerCase().contains(criteria.toLowerCase())){
                            continue;
                        }
                    }
                    // Entries whose TYPE equals the conversation space type, in string form and
                    // ignoring case, get the chat item view; all others get the contact details
                    // view.
                    if (!(contact.containsKey(ISpace.TYPE) && contact.get(ISpace.TYPE).equalsIgnoreCase(Byte.toString(ISpace.SPACE_TYPE_CONVERSATION)))) {
                        FxmlViewHolder scaler = DesktopApp.loadViewWithController(DesktopApp.contactDetailsFxml, contact);
                        root = scaler.parent;
                        items_list.add(root);
                    } else {
                        root = DesktopApp.loadViewWithController(DesktopApp.chatDetailsItemFxml, contact).parent;
                        items_list.add(root);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            // A failure before or outside the loop, such as fetching contacts, leaves the list
            // already cleared.
            ex.printStackTrace();
        }
    }

    @FXML
    private void searchChat(ActionEvent event) {
        // Rebuilds the whole list using the current search text.
        refresh(null);
    }
}
