/*
 * Shows the members of one space as contact views in a flow pane. refresh takes a map holding the
 * space id and owner, fetches the members from the space service and adds one view per member.
 * When no members come back, a label with the owner's full name is shown instead. If removal is
 * enabled and the chat service reports more than one member, each view gets a context menu that
 * deletes that member and redraws the pane through refreshView.
 */
package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;

public class MembersController implements Lifecycle, Initializable {

    Map<String, String> mesg;
    @FXML
    private FlowPane contactsFlowPane;
    /**
     * This flag is checked only as each view is added, so it must be set before refresh.
     */
    private boolean enableRemoveMembers = false;
    String spaceid;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void onCreate(Object data) {

    }

    @Override
    public void onDestroy(Object data) {

        if (mesg != null) {
            // mesg is the map passed to refresh, cast and not copied, so this empties the caller's
            // map too.
            mesg.clear();
        }
        if (contactsFlowPane != null) {
            List<Node> list = contactsFlowPane.getChildren();
            for (Node n : list) {
                // Drops each node's handler, which captures this controller and its menu, before
                // the nodes are removed.
                n.setOnContextMenuRequested(null);
            }
            contactsFlowPane.getChildren().clear();
        }
    }

    @Override
    public void refresh(Object data) {
        // data must be a map holding SPACEID and OWNER; null data throws at the get call.
        mesg = (Map) data;
        spaceid = mesg.get(ISpace.SPACEID);
        refresh(DesktopApp.getService().getSpaceService().getMembers(spaceid));
    }

    /**
     * Appends to the pane without clearing it. refreshView is the version that clears.
     */
    private void refresh(List<Map<String, String>> members) {

        if (members.isEmpty()) {
            contactsFlowPane.getChildren().add(new Label(DesktopApp.getService().getContactsService().getFullName(mesg.get(ISpace.OWNER))));
            return;
        }
        for (Map<String, String> m : members) {
            try {
                addMemberToView(m);
            } catch (Exception ex) {
                // A member whose view fails to load is logged and skipped; the rest are still
                // shown.
                LogService.log("Could not show member " + m.get(IUser.USERID) + ": " + ex, Level.WARNING);
            }
        }
    }

    /**
     * Used after a removal with a fresh member list. The outer catch quietly drops failures such
     * as a null list.
     */
    public void refreshView(List<Map<String, String>> members) {
        try {
            if (members.isEmpty()) {
                contactsFlowPane.getChildren().add(new Label(DesktopApp.getService().getContactsService().getFullName(mesg.get(ISpace.OWNER))));
                return;
            }
            contactsFlowPane.getChildren().clear();
            for (Map<String, String> m : members) {
                try {
                    addMemberToView(m);
                } catch (Exception ex) {
                    LogService.log("Could not show member " + m.get(IUser.USERID) + ": " + ex, Level.WARNING);
                }
            }
        } catch (Exception ex) {

        }
    }

    public void setRemoveMembers(boolean enable) {
        this.enableRemoveMembers = enable;
    }

    private void addMemberToView(Map<String, String> member) {
        // The member map is the loaded view's data. Only its root node goes into the pane.
        FxmlViewHolder contactView = DesktopApp.loadViewWithController(DesktopApp.contactFxml, member);

        contactsFlowPane.getChildren().add(contactView.parent);

        // The chat service is queried once per member. With one member no menu is attached, so the
        // last member cannot be removed this way.
        if (enableRemoveMembers && DesktopApp.getService().getChatService().getMembers(spaceid).size() > 1) {
            MenuItem removeMemberMenu = new MenuItem("Remove member");
            removeMemberMenu.setOnAction((event) -> {
                try {

                    DesktopApp.getInstance().getService().getChatService().deleteMember(spaceid, member.get(IUser.USERID), member.get(IUser.DEVICEID));
                    // The pane is redrawn from the chat service's current list rather than by
                    // removing just this view.
                    refreshView(DesktopApp.getService().getChatService().getMembers(spaceid));
                } catch (Exception ex) {
                    LogService.log("Could not remove member " + member.get(IUser.USERID) + ": " + ex, Level.WARNING);
                    DesktopApp.showError("Could not remove member: " + ex.getMessage());
                }
            });

            ContextMenu contextMenu = new ContextMenu(removeMemberMenu);

            contactView.parent.setOnContextMenuRequested((event) -> {
                // The menu opens at the pointer's screen position, owned by the pane's window.
                contextMenu.show(contactsFlowPane.getScene().getWindow(), event.getScreenX(), event.getScreenY());
            });
        }
    }
}
