/*
 * Turns the embedded share form into an editor for an existing share. onCreate fills the form from
 * the share's map, its stored options and its members, then locks the form according to ownership.
 * The add button is rebound to update, which writes three options back, and the close button leads
 * to cancel. Both read the map stored by onCreate, so it must run before any click.
 */
package com.eldanex.apps.app.share;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class ShareEditController implements Lifecycle, Initializable {

    Map<String, String> space;

    @FXML
    ShareNewController syncController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void onCreate(Object data) {
        // Kept for update and cancel; the data must be the share's Map of strings.
        space = (Map<String, String>) data;

        syncController.headerController.setHeader(RB.getString("shareedit.head.text") + space.get(ISpace.SUBJECT));

        syncController.setSubject(space.get(ISpace.SUBJECT));

        Map<String, String> spaceOptions = DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
        syncController.setOptions(spaceOptions);

        List<Map<String, String>> devices = DesktopApp.getInstance().getService().getSpaceService().getMembers(space.get(ISpace.SPACEID));
        syncController.setMembers(devices);

        // Registered before the ownership check because setReadOnly clears the handler, so only
        // the owner keeps this callback; ADDED triggers update and REMOVED does nothing.
        syncController.setActionHandler(new ICallback() {

            @Override
            public void handleEvent(Object action, Object object) {
                if (action.toString().equalsIgnoreCase(ViewEventType.ADDED.name())) {
                    update();
                } else if (action.toString().equalsIgnoreCase(ViewEventType.REMOVED.name())) {
                }
            }
        });

        // Owner match is case-insensitive against the local user's ID; a share map without an
        // OWNER entry throws here.
        if (space.get(ISpace.OWNER).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())) {
            syncController.setEditOnly();
        } else {
            syncController.setReadOnly();
        }

        syncController.closeButton.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        cancel();
                        t.consume();
                    }
                }
        );

        // Replaces the form's own create handler, so a click saves options to this share instead
        // of creating a new one.
        syncController.addButton.setOnMouseClicked(updateClicked);
    }

    @Override
    public void onDestroy(Object data) {
        // Detaches the save handler so the form's button no longer calls update after this view is
        // left.
        syncController.addButton.setOnMouseClicked(null);
    }

    @Override
    public void refresh(Object data) {
    }

    EventHandler<MouseEvent> updateClicked = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            update();
        }
    };

    private void update() {
        // The three writes run in order; the first failure skips the rest and shows its message,
        // and an unset value is sent as the text "null" by String.valueOf.
        try {
            DesktopApp.getInstance().getShareService().updateOption(space.get(ISpace.SPACEID),
                    "SHARE_OPTION_PASSWORD",
                    String.valueOf(syncController.optionPasswordTextField.getText()));

            DesktopApp.getInstance().getShareService().updateOption(space.get(ISpace.SPACEID),
                    "SHARE_OPTION_FILESIZELIMIT",
                    String.valueOf(syncController.optionMaxSizeComboBox.getValue()));

            DesktopApp.getInstance().getShareService().updateOption(space.get(ISpace.SPACEID),
                    "SHARE_OPTION_ALLOW_VIEWTYPE",
                    String.valueOf(syncController.viewTypeComboBox.getValue()));

            DesktopApp.showPopup(RB.getString("syncedit.popup.update"));

        } catch (Exception ex) {
            DesktopApp.showError(RB.getString("syncedit.popup.error") + ex.getMessage());
        }
    }

    public void cancel() {
        // Returns to the share view with the same map; field edits are written only by update, so
        // unsaved ones are dropped.
        DesktopApp.showMainCenter(DesktopApp.shareViewFxml, space);
    }

}
