/*
 * Shows a saved web drop read-only by reusing the embedded form controller, and puts link, edit,
 * delete and send-link icons plus the pickup URL in its toolbar. onCreate stores the space map,
 * fills and locks the form, builds the toolbar, then marks the space read. The pickup URL is
 * fetched once while the toolbar is built and kept in a field. Copying, opening and sending the
 * link all read that field.
 */
package com.eldanex.apps.app.webdrop;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.ISpace;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class WebDropViewController implements Lifecycle, Initializable {

    /**
     * Field map of the shown space, passed on unchanged to the edit and delete actions; sendLink
     * reads its subject.
     */
    Map<String, String> space;
    private ImageView editButton;
    private ImageView deleteButton;
    private ImageView linkButton;
    private ImageView sendLinkButton;
    private ImageView embedCodeButton;
    /**
     * Set only in setToolbar. If fetching it fails it stays null, and copyLink and sendLink then
     * show an error.
     */
    String web_pickup_url;

    /**
     * Embedded form controller; its header, toolbar and field setters are all driven from here.
     */
    @FXML
    private WebDropNewController webdropController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void onCreate(Object data) {
        // Unchecked cast: data must be a Map, and its key and value types are not checked here.
        space = (Map<String, String>) data;
        webdropController.headerController.setHeaderGreen(space.get(ISpace.SUBJECT));
        webdropController.setReadOnly(space);
        // Must follow the assignment above, since the toolbar fetches the pickup URL with this
        // space's id.
        setToolbar();

        DesktopApp.getInstance();
        // Flags the space as read each time it is opened in this view.
        DesktopApp.getService().getSpaceService().setRead(space.get(ISpace.SPACEID), true);
    }

    /**
     * Replaces the form's toolbar items with four icons in the order link, edit, delete, send
     * link. The separator and hyperlink are added only after the URL lookup returns. If the lookup
     * throws, neither appears and the URL field stays null.
     */
    private void setToolbar() {
        ObservableList<Node> bs = webdropController.toolbar.getItems();
        bs.clear();

        linkButton = new ImageView();
        linkButton.setPickOnBounds(true);
        linkButton.setImage(new Image("/resources/icons/ic_link_black_24dp.png"));
        linkButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void copyLinkOnMouseClick(MouseEvent event) {
                copyLink(event);
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                copyLinkOnMouseClick(event);
            }
        });
        bs.add(linkButton);

        editButton = new ImageView();
        editButton.setPickOnBounds(true);
        editButton.setImage(new Image("/resources/icons/ic_mode_edit_black_24dp.png"));
        editButton.setId("editWebDrop");
        editButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void editOnMouseClick(MouseEvent event) {
                edit();
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                editOnMouseClick(event);
            }
        });
        bs.add(editButton);

        deleteButton = new ImageView();
        deleteButton.setId("deleteWebDrop");
        deleteButton.setPickOnBounds(true);
        deleteButton.setImage(new Image("/resources/icons/ic_delete_forever_black_24dp.png"));
        deleteButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void deleteOnMouseClick(MouseEvent event) {
                delete();
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                deleteOnMouseClick(event);
            }
        });
        bs.add(deleteButton);

        sendLinkButton = new ImageView();
        sendLinkButton.setPickOnBounds(true);
        sendLinkButton.setImage(new Image("/resources/icons/icons8-message-link-24.png"));
        sendLinkButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            private void sendLinkOnMouseClick(MouseEvent event) {
                sendLink();
                event.consume();
            }

            @Override
            public final void handle(MouseEvent event) {
                sendLinkOnMouseClick(event);
            }
        });
        bs.add(sendLinkButton);

        try {
            Label labelLine = new Label(" | ");
            Hyperlink hyperlink = new Hyperlink();
            DesktopApp.getInstance();
            web_pickup_url = DesktopApp.getService().getSpaceService().getWebDropURL(space.get(ISpace.SPACEID));
            hyperlink.setText(web_pickup_url);
            // Clicking the shown URL opens it in the browser through openHyperlink.
            hyperlink.setOnAction((e) -> {
                openHyperlink();
            });
            bs.add(labelLine);
            bs.add(hyperlink);

        } catch (Exception e) {
            e.printStackTrace();
            DesktopApp.showError(RB.getString("webdropview.popup.error") + e.getMessage());
        }

    }

    private void edit() {
        DesktopApp.showMainCenter(DesktopApp.webDropEditFxml, space);
    }

    private void delete() {
        DesktopApp.deleteSpace2(space, DesktopApp.getInstance().outboxView(), true);
    }

    @Override
    public void onDestroy(Object data) {
    }

    @Override
    public void refresh(Object data) {

    }

    /**
     * A missing URL makes requireNonNull throw with its message, which the catch shows as an
     * error, so nothing is copied.
     */
    public void copyLink(MouseEvent e) {
        try {
            Objects.requireNonNull(web_pickup_url, "pickup link is not available");
            StringSelection stringSelection = new StringSelection(web_pickup_url);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null owner means no callback when another program later takes over the clipboard.
            clipboard.setContents(stringSelection, null);
            DesktopApp.showPopup(RB.getString("webdropview.popup.copy"));
        } catch (Exception ex) {
            DesktopApp.showError(RB.getString("webdropview.popup.error") + ex.getMessage());
        }
    }

    /**
     * Fetches the embed code from the service by space id on each call, copies it to the system
     * clipboard, and reports either success or the failure message.
     */
    private void copyCode(MouseEvent e) {
        try {
            DesktopApp.getInstance();
            String code = DesktopApp.getService().getSpaceService().getWebDropEmbedCode(space.get(ISpace.SPACEID));
            StringSelection stringSelection = new StringSelection(code);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
            DesktopApp.showPopup("Embed code copied to clipboard. Use paste to get it.");
        } catch (Exception ex) {
            DesktopApp.showError("Failed to copy code because " + ex.getMessage());
        }
    }

    private void openHyperlink() {
        try {
            DesktopApp.showWaitCursor();
            // A URL that is not a valid URI only prints a stack trace; the finally block still
            // restores the cursor.
            DesktopApp.openBrowser(new URI(web_pickup_url));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }

    /**
     * Opens the new-message screen prefilled with the drop's subject and with the pickup URL as
     * the message body.
     */
    private void sendLink() {
        if (web_pickup_url == null) {
            DesktopApp.showError("Pickup link is not available.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(ISpace.SUBJECT, space.get(ISpace.SUBJECT));
        params.put(ISpace.DESCRIPTION, web_pickup_url);
        DesktopApp.showMainCenter(DesktopApp.messageNewFxml, params);
    }

}
