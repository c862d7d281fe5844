/*
 * Builds the screen for managing contacts. On load it sets the header, fills the shared selection
 * table and appends add, delete, chat and mail icons to that table's toolbar. Add and delete first
 * ask the user, then run the contacts service call on a new thread while a wait cursor shows.
 * Cursor reset, table reload and the result popup are handed back to the FX thread with
 * Platform.runLater. Chat and mail open another view in the main area and pass it the selection
 * controller's selectedDevices list, which the checkbox column keeps up to date.
 */
package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class ContactsAddController implements Initializable {

    @FXML
    public ContactsSelectionController contactsSelectionController;
    @FXML
    private HeaderController headerController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        headerController.setHeaderGreen(RB.getString("selectcontacts.head.title"));
        headerController.setHelpPage("contacts-help/adding-a-contact/");

        // The argument is not read by refresh; the rows come from the contacts service filtered by
        // the search field's text, which is empty on first load.
        contactsSelectionController.refresh("");

        // add contact button
        ImageView addButton = new ImageView();
        addButton.setId("addContactButton");
        // Picking on bounds lets clicks on the icon's transparent pixels count, so the whole icon
        // rectangle is clickable.
        addButton.setPickOnBounds(true);
        addButton.setImage(new Image("/resources/icons/ic_add_circle_black_24dp.png"));
        addButton.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent t) -> {
            addContact();
            // Consuming the click keeps it from reaching the toolbar and its parents.
            t.consume();
        });
        // The toolbar order follows the order of these add calls: add, delete, chat if licensed,
        // then mail.
        contactsSelectionController.toolbar.getItems().add(addButton);

        // delete contacts button
        ImageView deleteButton = new ImageView();
        deleteButton.setId("deleteContactButton");
        deleteButton.setPickOnBounds(true);
        deleteButton.setImage(new Image("/resources/icons/ic_delete_black_24dp.png"));

        deleteButton.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent t) -> {
            deleteContacts();
            t.consume();
        });
        contactsSelectionController.toolbar.getItems().add(deleteButton);

        // chat button
        ImageView chatButton = new ImageView();
        chatButton.setPickOnBounds(true);
        chatButton.setImage(new Image("/resources/icons/icons8-chat-room-24.png"));

        chatButton.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent t) -> {
            // The live selectedDevices list is passed, not a copy, so the opened view sees the
            // object the checkbox column writes into.
            DesktopApp.showMainCenter(DesktopApp.chatNewFxml, contactsSelectionController.selectedDevices);
            t.consume();
        });
        // The chat button is always built but only shown when the Chat app license is present; the
        // mail button below has no such check.
        if (DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Chat.name())) {
            contactsSelectionController.toolbar.getItems().add(chatButton);
        }

        // mail button
        ImageView mailButton = new ImageView();
        mailButton.setPickOnBounds(true);
        mailButton.setImage(new Image("/resources/icons/icons8-envelope-24.png"));
        mailButton.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent t) -> {
            DesktopApp.showMainCenter(DesktopApp.messageNewFxml, contactsSelectionController.selectedDevices);
            t.consume();
        });
        contactsSelectionController.toolbar.getItems().add(mailButton);
    }

    /**
     * Cancelling the dialog gives an empty Optional and nothing happens. Pressing OK with no text
     * still yields a present empty string, which is sent to the service.
     */
    private void addContact() {
        TextInputDialog dialog = new TextInputDialog("");
        dialog.initOwner(DesktopApp.getPrimaryStage());
        dialog.setTitle(RB.getString("contactsadd.popup.addcontactlabel"));
        dialog.setHeaderText(RB.getString("contactsadd.popup.addcontactlabel"));
        dialog.setContentText(RB.getString("contactsadd.popup.content"));
        dialog.getEditor().setId("addContactText");
        // Setting the graphic to null removes the dialog's default icon.
        dialog.setGraphic(null);
        final Optional<String> optional = dialog.showAndWait();
        if (optional.isPresent()) {
            try {
                DesktopApp.showWaitCursor();
                // The service call runs off the FX thread, so every UI change inside call goes
                // through runLater. The Boolean result is never read.
                Task task = new Task<Boolean>() {
                    protected Boolean call() throws Exception {
                        try {
                            DesktopApp.getInstance().getService().getContactsService().addContact(optional.get(), "default", true);

                            // On success the cursor is reset, the table reloaded so the new
                            // contact appears, and a confirmation popup shown, all on the FX
                            // thread.
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    try {
                                        DesktopApp.showDefaultCursor();
                                        contactsSelectionController.refresh("");
                                        DesktopApp.showPopup(RB.getString("contactsadd.popup.addedlabel"));
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                        } catch (Exception ex) {
                            // On failure the service's exception message is appended to the
                            // localized error prefix.
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    DesktopApp.showDefaultCursor();
                                    DesktopApp.showError(RB.getString("contactsadd.popup.error") + ex.getMessage());
                                }
                            });
                        }
                        return true;
                    }
                };
                new Thread(task).start();
            } catch (Exception ex) {
                DesktopApp.showDefaultCursor();
                DesktopApp.showError(RB.getString("contactsadd.popup.error") + ex.getMessage());
            }
        }
    }

    private void deleteContacts() {
        try {

            // confirm blocks until the user answers. Declining leaves the selection and the table
            // as they are.
            boolean confirmed = DesktopApp.confirm(RB.getString("contactsadd.confirm.delete"));
            if (confirmed) {

                DesktopApp.showWaitCursor();
                // The selection is copied because checkbox cells rewrite selectedDevices on the FX
                // thread while the loop runs. With nothing selected the copy is empty, no service
                // call is made and the deleted popup still appears.
                final List<Map<String, String>> toDelete = new ArrayList<>(contactsSelectionController.selectedDevices);
                Task task = new Task<Boolean>() {
                    protected Boolean call() throws Exception {
                        try {

                            // Each entry is removed by its user id and device id. An exception
                            // stops the loop and is reported as an error instead of the popup.
                            for (Map<String, String> mm : toDelete) {

                                DesktopApp.getInstance().getService().getContactsService().deleteContact(mm.get(IUser.USERID), mm.get(IUser.DEVICEID));
                            }

                        } catch (Exception ex) {
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    DesktopApp.showDefaultCursor();
                                    DesktopApp.showError(RB.getString("contactsadd.popup.error") + ex.getMessage());
                                }
                            });
                            // Returning here skips the success block. The selection is not
                            // cleared, and contacts removed before the failure stay in the table
                            // until the next reload.
                            return true;
                        }
                        Platform.runLater(new Runnable() {
                            public void run() {
                                try {
                                    // The shared selection is cleared before the reload, so
                                    // refresh adds nothing from it to the model selection.
                                    contactsSelectionController.selectedDevices.clear();
                                    DesktopApp.showDefaultCursor();
                                    contactsSelectionController.refresh("");
                                    DesktopApp.showPopup(RB.getString("contactsadd.popup.deleted"));
                                } catch (Exception ex) {

                                }
                            }
                        });
                        return true;
                    }
                };
                new Thread(task).start();
            }
        } catch (Exception ex) {

        }
    }
}
