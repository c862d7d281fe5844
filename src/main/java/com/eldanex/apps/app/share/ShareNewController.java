/*
 * Provides the share form used both to create a share and, when embedded, to edit one. initialize
 * fills the two combo boxes, binds the add button to submitShare and restores the last chosen
 * combo values from preferences. submitShare checks the subject, then createPrivateDrive sends
 * subject, description, selected members and the options from getOptions to the share service and
 * opens the new share's view. A host controller can preload values and lock fields through the
 * setters, and cancel hands control back to it through the action handler when one is set.
 */
package com.eldanex.apps.app.share;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ICallback;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;

import resources.RB;

public class ShareNewController implements Lifecycle, Initializable {

    /**
     * Application service, set in initialize; prefService from it keeps combo choices between
     * sessions.
     */
    public IService service;
    IPreferencesService prefService;

    List<Map<String, String>> devices = null;
    String searchText = null;

    final DirectoryChooser directoryChooser = new DirectoryChooser();
    File folderselected;
    /**
     * Members passed to addShare; empty for a new share, replaced by setMembers when editing.
     */
    List<Map<String, String>> selectedDevices = new ArrayList<>();

    /**
     * Host callback; when null, cancel falls back to the inbox view.
     */
    private ICallback actionHandler;

    /**
     * initialize calls this first, so it must be set before initialize runs.
     */
    public HeaderController headerController;

    @FXML
    private TextField subjectTextField;

    @FXML
    private TextArea descTextArea;

    @FXML
    private TextField folderPathTextField;

    @FXML
    private ImageView folderButton;

    @FXML
    public ImageView addButton;

    @FXML
    public ImageView closeButton;

    @FXML
    public ToolBar toolbar;

    @FXML
    public ComboBox<String> optionMaxSizeComboBox;

    @FXML
    public TextField optionPasswordTextField;

    @FXML
    public ComboBox<String> viewTypeComboBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        headerController.setHeader(RB.getString("sharenew.head.label"));
        headerController.setHelpPage("sync-help/create-share/");

        service = DesktopApp.getService();
        prefService = service.getPreferencesService();

        // These eleven values fill the max-size combo box, not the view-type one, as strings in
        // this descending order.
        Integer viewTypes[] = {2048, 1024, 500, 100, 80, 60, 40, 20, 10, 5, 1};

        ObservableList<String> l = FXCollections.observableArrayList();
        for (Integer t : viewTypes) {
            l.add(t.toString());
        }
        optionMaxSizeComboBox.setItems(l);

        String viewTypeNames[] = {"TILES", "ROWS"};

        ObservableList<String> viewTypeItems = FXCollections.observableArrayList();
        for (String t : viewTypeNames) {
            viewTypeItems.add(t);
        }
        viewTypeComboBox.setItems(viewTypeItems);

        // Creation is the default action; ShareEditController rebinds this button to its own
        // update.
        addButton.setOnMouseClicked(addButtonClicked);

        // Runs last so the combos already hold their items when the saved choices are applied.
        setViewState();

    }

    public void cancelSelectedFolder() {
        folderPathTextField.setText("");
    }

    @FXML
    public void handleFolderButtonClicked() {
        folderselected = directoryChooser.showDialog(DesktopApp.getPrimaryStage());
        // The chooser returns null when the dialog is cancelled
        if (folderselected != null) {
            folderPathTextField.setText(folderselected.getAbsolutePath());
        }
    }

    @FXML
    public void handleCancelButtonClicked() {
        // Standalone, cancelling returns to the inbox; embedded, the host receives a REMOVED event
        // carrying this controller.
        if (actionHandler == null) {
            DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
        } else {
            actionHandler.handleEvent(ViewEventType.REMOVED, this);
        }
    }

    EventHandler<MouseEvent> addButtonClicked = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            submitShare();
        }
    };

    private void submitShare() {
        // The finally block restores the cursor on every path; createPrivateDrive reports its own
        // errors, so failures reaching this catch come from validate or the cursor call.
        try {
            DesktopApp.showWaitCursor();

            validate();
            createPrivateDrive();
        } catch (Exception ex) {
            DesktopApp.showError(ex.getMessage());
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }

    public void setActionHandler(ICallback actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Subject and folder identify the existing share, so they are frozen; the add icon becomes a
     * save icon and the folder chooser is hidden.
     */
    public void setEditOnly() {

        subjectTextField.setEditable(false);
        folderPathTextField.setEditable(false);

        addButton.setImage(new Image("/resources/icons/ic_save_black_24dp.png"));
        folderButton.setDisable(true);
        folderButton.setVisible(false);
    }

    /**
     * Builds on edit-only, then hides the save button and drops the host callback, so cancel falls
     * back to the inbox view.
     */
    public void setReadOnly() {

        setEditOnly();

        addButton.setDisable(true);
        addButton.setVisible(false);

        actionHandler = null;
    }

    public void setSubject(String subject) {
        subjectTextField.setText(subject);
    }

    public void setFolder(String sourceFolder) {
        folderPathTextField.setText(sourceFolder);
    }

    /**
     * Keeps the given list itself as the members later passed to addShare.
     */
    public void setMembers(List<Map<String, String>> m) {
        selectedDevices = m;
    }

    public void setOptions(Map<String, String> spaceOptions) {

        // The folder is set unconditionally; the other three options apply only when present, each
        // in its own try so one failure leaves the rest to be applied.
        folderPathTextField.setText(spaceOptions.get(IShare.SHARE_OPTION_FOLDER));

        try {
            if (spaceOptions.get("SHARE_OPTION_FILESIZELIMIT") != null) {
                optionMaxSizeComboBox.setValue(spaceOptions.get(
                        "SHARE_OPTION_FILESIZELIMIT"));
            }
        } catch (Exception ex) {
        }

        try {
            if (spaceOptions.get("SHARE_OPTION_PASSWORD") != null) {
                optionPasswordTextField.setText(spaceOptions.get(
                        "SHARE_OPTION_PASSWORD"));
            }
        } catch (Exception ex) {
        }

        try {
            if (spaceOptions.get("SHARE_OPTION_ALLOW_VIEWTYPE") != null) {
                String value = spaceOptions.get("SHARE_OPTION_ALLOW_VIEWTYPE");

                viewTypeComboBox.setValue(value);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a fresh map on each call, using the keys setOptions reads. The size limit comes from
     * the combo's editor text, and the view type comes from its selected value.
     */
    public Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        options.put(IShare.SHARE_OPTION_FOLDER, folderPathTextField.getText());

        options.put("SHARE_OPTION_FILESIZELIMIT", optionMaxSizeComboBox.getEditor().getText());
        options.put("SHARE_OPTION_PASSWORD", optionPasswordTextField.getText());

        // viewTypeComboBox
        options.put("SHARE_OPTION_ALLOW_VIEWTYPE", viewTypeComboBox.getValue());

        return options;
    }

    // Validate.
    final void validate() throws Exception {
        // Only the subject is required; null or empty throws a localized message that submitShare
        // shows.
        if (subjectTextField.getText() == null || subjectTextField.getText().isEmpty()) {
            throw new Exception(RB.getString("sharenew.error.subject"));
        }
    }

    final void createPrivateDrive() {
        String subject = subjectTextField.getText();
        String desc = descTextArea.getText();

        Map<String, String> options = getOptions();

        try {
            IShareService ishareService = DesktopApp.getInstance().getShareService();
            // A random UUID becomes the new share's ID and the local user its owner; the returned
            // map feeds the share view opened next.
            Map<String, String> space = ishareService.addShare(UUID.randomUUID().toString(),
                    DesktopApp.getInstance().getService().getUserService().getSelfID(),
                    subject, desc,
                    selectedDevices, options, true
            );

            DesktopApp.showMainCenter(DesktopApp.shareViewFxml, space);
            DesktopApp.showPopup(RB.getString("sharenew.label.added"));

        } catch (Exception ex) {
            DesktopApp.showError(ex.getMessage());
        }

    }

    @Override
    public void onCreate(Object data) {
    }

    @Override
    public void onDestroy(Object data) {
        // Unbinds the add button so a discarded form no longer reacts to clicks.
        addButton.setOnMouseClicked(null);
    }

    @Override
    public void refresh(Object data) {
    }

    @FXML
    public void handleMaxFileSizeChange() {
        String size = (String) optionMaxSizeComboBox.getValue();
        // Saved so the next new-share form starts with this size; setViewState reads it back.
        prefService.setPref("VIEW_STATE_NEW_SHARE_OPTIONS_MAX_FILE_SIZE", size);
    }

    @FXML
    public void handleFileViewTypeChange() {
        String viewType = (String) viewTypeComboBox.getValue();
        prefService.setPref("VIEW_STATE_NEW_SHARE_OPTIONS_VIEW_TYPE", viewType);
    }

    private void setViewState() {

        try {
            // Defaults of 2048 and TILES apply when nothing is stored; a failure here is swallowed
            // and leaves the combos as they were.
            String maxSize = prefService.getPref(
                    "VIEW_STATE_NEW_SHARE_OPTIONS_MAX_FILE_SIZE", "2048");
            String viewType = prefService.getPref(
                    "VIEW_STATE_NEW_SHARE_OPTIONS_VIEW_TYPE", "TILES");

            viewTypeComboBox.setValue(viewType);
            optionMaxSizeComboBox.setValue(maxSize);
        } catch (Exception ex) {
        }
    }
}
