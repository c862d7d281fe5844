/*
 * Backs the web drop form. It is used as-is to create a new drop, and it is embedded by the view
 * and edit controllers, which replace its toolbar and call setReadOnly or setEditOnly. For a new
 * drop, initialize fills the size choices, links the combine-uploads box to the two show boxes,
 * and restores the last chosen options from preferences; each option handler writes its value
 * back. addWebDrop sends the name, description and getOptions to the space service under an id
 * generated when the controller is created. It then opens that id in the view screen.
 */
package com.eldanex.apps.app.webdrop;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IPreferencesService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;

import resources.RB;

public class WebDropNewController implements Initializable {

    /**
     * Generated once per controller instance and used both to create the space and to fetch it
     * afterwards, so a second add from the same form reuses the same id.
     */
    String spaceid = UUID.randomUUID().toString();

    @FXML
    HeaderController headerController;
    /**
     * Public so the edit controller can read the description when saving.
     */
    @FXML
    public TextArea commentTextArea;
    @FXML
    private TextField nameTextField;
    @FXML
    private ComboBox<String> optionMaxSizeComboBox;
    @FXML
    CheckBox optionCombineFilesCheckBox;
    @FXML
    CheckBox optionShowEmailCheckBox;
    @FXML
    CheckBox optionShowDescCheckBox;
    @FXML
    private CheckBox optionPreserveTimestampCheckBox;
    @FXML
    private TextField optionPasswordTextField;
    /**
     * Public because the view and edit controllers clear it and add their own icons.
     */
    @FXML
    public ToolBar toolbar;

    /**
     * Assigned in initialize; the option change handlers and setViewSate both depend on it.
     */
    IPreferencesService prefService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("webdropnew.label.head"));
        headerController.setHelpPage("web-drop-help/creating-a-new-web-drop/");
        // Size choices offered largest first. They are shown and stored as strings, and the
        // default used by setViewSate matches the first of them.
        Integer[] vals = new Integer[]{2048, 1024, 500, 100, 80, 60, 40, 20, 10, 5, 1};

        DesktopApp.getInstance();
        prefService = DesktopApp.getService().getPreferencesService();

        ObservableList<String> choiceSet = FXCollections.observableArrayList();
        for (Integer val : vals) {
            choiceSet.add(val.toString());
        }
        optionMaxSizeComboBox.setItems(choiceSet);

        // Selecting combine uploads unchecks and disables both show boxes; clearing it only
        // re-enables them and leaves them unchecked. The listener also reacts to setSelected calls
        // from setViewSate and setReadOnly, not only to clicks.
        optionCombineFilesCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            private void syncDependentOptions() {
                if (optionCombineFilesCheckBox.isSelected()) {
                    optionShowEmailCheckBox.setDisable(true);
                    optionShowDescCheckBox.setDisable(true);
                    optionShowEmailCheckBox.selectedProperty().set(false);
                    optionShowDescCheckBox.selectedProperty().set(false);
                } else {
                    optionShowEmailCheckBox.setDisable(false);
                    optionShowDescCheckBox.setDisable(false);
                }
            }

            @Override
            public final void changed(ObservableValue observableValue, Boolean oldValue, Boolean newValue) {
                syncDependentOptions();
            }
        });

        // Runs after the listener is added, so a restored combine value of true disables the two
        // show boxes; their own restored values are applied after that.
        setViewSate();
    }

    @FXML
    public void cancel() {
        // Leaves without saving and shows the inbox view.
        DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
    }

    @FXML
    public void addWebDrop() {
        try {
            DesktopApp.showWaitCursor();
            // Creation and the lookup by the same id share one try, so an error from either lands
            // in the catch below.
            _addWebDrop();
            DesktopApp.getInstance();
            Map<String, String> space = DesktopApp.getService().getSpaceService().getSpaceById(spaceid);
            DesktopApp.showMainCenter(DesktopApp.webDropViewFxml, space);
            DesktopApp.showPopup(RB.getString("webdropnew.label.added"));
        } catch (Exception e) {
            String message = e.getMessage();
            // Only a message containing this exact text leads to the database-file prompt; a null
            // message goes to the general error.
            if (message != null && message.contains("File corrupted")) {
                boolean result = DesktopApp.confirm("Sorry, the database has been corrupted! \n\nPlease delete the database file \"sendora5.h2\" file that will open in a window after you click OK \n\nSendora will close now, You can open it again after you delete the file.");
                if (result) {

                    try {
                        // Derives a folder from the download directory. Its last four characters
                        // are cut off, then fixed segments and the user's own id are appended with
                        // hard-coded backslash separators. For example, a download directory of
                        // C:\Data\Down becomes C:\Data\ before the segments and the id are added.
                        String dest = com.eldanex.apps.DesktopApp.getService().getDownloadService().getDownloadDir().getAbsolutePath();
                        dest = dest.substring(0, dest.length() - 4);
                        dest = dest + "System\\Eldanex" + "\\" + DesktopApp.getService().getUserService().getSelfID();
                        File dbfile = new File(dest);
                        // Opens that folder through its file URI so the user can find the database
                        // file before the app shuts down.
                        DesktopApp.openBrowser(dbfile.toURI());

                        // The persistence layer is closed before the process exits with status 1.
                        com.eldanex.apps.DesktopApp.getService().getPersistenceService().close();
                        System.exit(1);

                    } catch (Exception ex) {
                        // Reached when locating, opening or closing fails; the exit is then
                        // skipped and the app keeps running.
                        DesktopApp.showError("Unable to find database \n\n" + "Contact Sendora Support");
                    }
                }
            } else {
                // Any other failure shows the localized error text followed by the exception
                // message.
                DesktopApp.showError(RB.getString("webdropnew.label.error") + e.getMessage());
            }
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }

    /**
     * Throws whatever the service throws; addWebDrop turns that into a dialog.
     */
    private void _addWebDrop() throws Exception {
        String subject = nameTextField.getText();
        String desc = commentTextArea.getText();
        Map<String, String> options = getOptions();
        DesktopApp.getService().getSpaceService().addSpaceFileUpload(
                DesktopApp.getService().getUserService().getSelfID(), spaceid, subject, desc, options);
    }

    /**
     * Always returns six entries: the size taken from the combo's editor text, the four check
     * boxes as true or false, and the password text. The edit controller validates and saves this
     * same map.
     */
    public Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<String, String>();
        options.put(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE, optionMaxSizeComboBox.getEditor().getText());
        options.put(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS, Boolean.toString(optionCombineFilesCheckBox.isSelected()));
        options.put(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, Boolean.toString(optionShowEmailCheckBox.isSelected()));
        options.put(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, Boolean.toString(optionShowDescCheckBox.isSelected()));
        options.put(ISpace.SPACE_OPTION_WEBDROP_PASSWORD, optionPasswordTextField.getText());
        options.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(optionPreserveTimestampCheckBox.isSelected()));
        return options;
    }

    /**
     * Fills the form from the space map and from options fetched by its id, then locks every
     * control. Each option is applied only when present and is wrapped on its own, so one failing
     * value leaves the rest applied. Boolean.parseBoolean gives false for any text other than
     * true, in any case.
     */
    public void setReadOnly(Map<String, String> space) {
        nameTextField.setText(space.get(ISpace.SUBJECT));
        try {
            commentTextArea.setText(space.get(ISpace.DESCRIPTION));
        } catch (Exception e) {
        }
        DesktopApp.getInstance();
        Map<String, String> options = DesktopApp.getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
        try {
            if (options.get(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE) != null)
                optionMaxSizeComboBox.setValue(options.get(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE));
        } catch (Exception e) {
        }
        try {
            // Setting combine here triggers the listener, which clears the two show boxes before
            // their stored values are applied below.
            if (options.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS) != null)
                optionCombineFilesCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS)));
        } catch (Exception e) {
        }
        try {
            if (options.get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW) != null)
                optionShowEmailCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW)));
        } catch (Exception e) {
        }
        try {
            if (options.get(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW) != null)
                optionShowDescCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW)));
        } catch (Exception e) {
        }
        try {
            if (options.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD) != null)
                optionPasswordTextField.setText(options.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD));
        } catch (Exception e) {
        }
        try {
            if (options.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP) != null)
                optionPreserveTimestampCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP)));
        } catch (Exception e) {
        }
        // Locking comes after all values are set, so the combine listener's re-enabling of the
        // show boxes is overridden.
        nameTextField.setEditable(false);
        commentTextArea.setEditable(false);
        optionCombineFilesCheckBox.setDisable(true);
        optionMaxSizeComboBox.setDisable(true);
        optionPasswordTextField.setEditable(false);
        optionShowDescCheckBox.setDisable(true);
        optionShowEmailCheckBox.setDisable(true);
        optionPreserveTimestampCheckBox.setDisable(true);
    }

    /**
     * Starts from the fully locked form and unlocks only the description, combine, size and
     * password. The name and preserve-timestamp controls stay locked.
     */
    public void setEditOnly(Map<String, String> space) {
        setReadOnly(space);
        commentTextArea.setEditable(true);
        optionCombineFilesCheckBox.setDisable(false);
        optionMaxSizeComboBox.setDisable(false);
        optionPasswordTextField.setEditable(true);
        // Kept disabled when edit mode opens. Unchecking the combine box later runs the listener,
        // which enables them again.
        optionShowDescCheckBox.setDisable(true);
        optionShowEmailCheckBox.setDisable(true);
    }

    /**
     * Saves the chosen size as a preference, which setViewSate restores the next time the form is
     * created.
     */
    @FXML
    public void maxFileSizeSelectChange() {
        String val = optionMaxSizeComboBox.getValue();
        prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_MAX_FILE_SIZE", val);
    }

    /**
     * Stores the check state as the text true or false under its own preference key; the next two
     * handlers work the same way.
     */
    @FXML
    public void combineFilesCheckboxChange() {
        if (optionCombineFilesCheckBox.isSelected())
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_COMBINE_FILES", Boolean.TRUE.toString());
        else
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_COMBINE_FILES", Boolean.FALSE.toString());
    }

    @FXML
    public void showEmailCheckboxChange() {
        if (optionShowEmailCheckBox.isSelected())
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_EMAIL_INPUT", Boolean.TRUE.toString());
        else
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_EMAIL_INPUT", Boolean.FALSE.toString());
    }

    @FXML
    public void showCommentCheckboxChange() {
        if (optionShowDescCheckBox.isSelected())
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_SHOW_COMMENT", Boolean.TRUE.toString());
        else
            prefService.setPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_SHOW_COMMENT", Boolean.FALSE.toString());
    }

    /**
     * Restores size, combine and the two show boxes from preferences, defaulting to 2048 and
     * false; password and preserve timestamp are not restored. Any exception stops the restore and
     * is discarded.
     */
    private void setViewSate() {
        try {
            String maxFileSize = prefService.getPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_MAX_FILE_SIZE", "2048");
            Boolean combineFiles = prefService.getBooleanPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_COMBINE_FILES", false);
            Boolean showEmail = prefService.getBooleanPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_EMAIL_INPUT", false);
            Boolean showComment = prefService.getBooleanPref("VIEW_STATE_NEW_WEB_DROP_OPTIONS_SHOW_COMMENT", false);
            optionMaxSizeComboBox.setValue(maxFileSize);
            optionCombineFilesCheckBox.setSelected(combineFiles);
            optionShowEmailCheckBox.setSelected(showEmail);
            optionShowDescCheckBox.setSelected(showComment);
        } catch (Exception e) {

        }
    }

}
