/*
 * Turns the shared web drop form into an edit screen for an existing space. The embedded form
 * controller supplies the fields, header and toolbar. This class replaces the toolbar with save
 * and cancel icons. onCreate must run before refresh or save, because both read the space map it
 * stores. Saving validates the options, writes the description, writes each option, then reloads
 * the space and refreshes the form.
 */
package com.eldanex.apps.app.webdrop;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.ISpace;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class WebDropEditController implements Lifecycle, Initializable {

    /**
     * Field map of the space being edited. A fresh copy from the service replaces it after each
     * save that gets past validation and the description write.
     */
    Map<String, String> space;
    private ImageView saveButton;
    private ImageView cancelButton;

    @FXML
    private WebDropNewController webdropController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setToolbar();
    }

    /**
     * Runs from initialize, so the toolbar is already replaced before onCreate supplies the space.
     * Any items the form put there are cleared first.
     */
    private void setToolbar() {
        ObservableList<Node> bs = webdropController.toolbar.getItems();
        bs.clear();

        saveButton = new ImageView();
        // Makes the whole icon rectangle clickable, not only its opaque pixels.
        saveButton.setPickOnBounds(true);
        saveButton.setImage(new Image("/resources/icons/ic_save_black_24dp.png"));
        saveButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void saveOnMouseClick(MouseEvent event) {
                save();
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                saveOnMouseClick(event);
            }
        });
        bs.add(saveButton);

        cancelButton = new ImageView();
        cancelButton.setPickOnBounds(true);
        cancelButton.setImage(new Image("/resources/icons/ic_cancel_black_24dp.png"));
        cancelButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void cancelOnMouseClick(MouseEvent event) {
                cancel();
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                cancelOnMouseClick(event);
            }
        });
        bs.add(cancelButton);

    }

    @Override
    public void onCreate(Object data) {
        // Unchecked cast: data must be a Map, and its key and value types are not checked here.
        space = (Map<String, String>) data;
        refresh(data);
    }

    @Override
    public void onDestroy(Object data) {

    }

    @Override
    public void refresh(Object data) {
        // Ignores its argument and reads the stored field. setEditOnly reloads the options from
        // the service and unlocks the editable controls.
        webdropController.headerController.setHeader("Edit Web Drop: " + space.get(ISpace.SUBJECT));
        webdropController.setEditOnly(space);
    }

    private void save() {
        Map<String, String> options = webdropController.getOptions();
        try {
            // Validation runs first, so a rejected option set writes nothing and the form keeps
            // what was typed.
            DesktopApp.getInstance();
            DesktopApp.getService().getSpaceService().validateSpaceFileUpload(options);
        } catch (Exception e) {
            DesktopApp.showPopup("Failed to save because " + e.getMessage());
            return;
        }

        String desc = null;
        try {
            desc = webdropController.commentTextArea.getText();
            if (desc != null) {
                DesktopApp.getInstance();
                DesktopApp.getService().getSpaceService().updateSpace(space.get(ISpace.SPACEID), ISpace.DESCRIPTION, desc);
            }
        } catch (Exception e) {
            DesktopApp.showPopup("Failed to save because " + e.getMessage());
            return;
        }
        // Each option is written with its own call. An exception on one key is discarded and the
        // loop moves on to the next.
        for (String key : options.keySet()) {
            try {
                DesktopApp.getInstance();
                DesktopApp.getService().getSpaceService().updateSpaceOption(space.get(ISpace.SPACEID), key, options.get(key));
            } catch (Exception e) {
            }
        }
        DesktopApp.showPopup("Web Drop updated.");
        DesktopApp.getInstance();
        // Rereading the space after the writes lets the form show what the service stored rather
        // than what was typed.
        space = DesktopApp.getService().getSpaceService().getSpaceById(space.get(ISpace.SPACEID));
        refresh(space);
    }

    /**
     * Returns to the view screen for the same space without writing anything.
     */
    private void cancel() {
        DesktopApp.showMainCenter(DesktopApp.webDropViewFxml, space);
    }
}
