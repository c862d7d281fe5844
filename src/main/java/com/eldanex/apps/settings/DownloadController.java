/*
 * Backs the download settings screen: initialize shows the download directory, whether a user-ID
 * subfolder is used, the subfolder layout and the policy for files that already exist, and each
 * handler stores one change in the preferences service or the download service. After each change
 * setExamplePath asks the download service for a sample path and shows it, so the label follows
 * the current settings. Read failures are caught and leave the controls at their FXML state.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IDownload;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IVersion;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;

import resources.RB;

public class DownloadController implements Initializable {

    public IService service;
    final DirectoryChooser directorychooser = new DirectoryChooser();
    // FXML-bound controls

    @FXML
    private HeaderController headerController;

    @FXML
    private TextField downloadlocation;

    @FXML
    private Label examplePathText;

    @FXML
    private CheckBox myEmailCheckBox;

    @FXML
    private ComboBox< String> subfolderoptionsComboBox;

    @FXML
    private ComboBox< String> versionComboBox;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("download.settings.head"));
        headerController.setHelpPage("manage-settings-help/change-download-location/");
        service = service = DesktopApp.getService();

        // Getting the download directory.
        String dlocation = service.getDownloadService().getDownloadDir().getAbsolutePath();

        // Setting the download directory into the textfield.
        downloadlocation.setText(dlocation);
        try {
            boolean doUserIDFolder = service.getPreferencesService().getBooleanPref("DOWNLOAD_FOLDER_INC_SELFID", true);
            myEmailCheckBox.setSelected(doUserIDFolder);
        } catch (Exception e) {
        }

        subfolderoptionsComboBox.getItems().addAll(IDownload.folderAlgorithmStrings);
        try {
            // The layout is stored as an index into folderAlgorithmStrings, default "0"; for
            // example "2" selects the third entry. A non-numeric or out-of-range value throws and
            // leaves the box unset.
            String folderSetting = service.getPreferencesService().getPref("DOWNLOAD_FOLDER_ALGO", "0");
            subfolderoptionsComboBox.setValue(IDownload.folderAlgorithmStrings[Integer.parseInt(folderSetting)]);
        } catch (Exception e) {
        }

        this.versionComboBox.getItems().addAll(IVersion.policyStrings);
        try {
            // OVERWRITE is the fallback: if the stored text is not a valid policy name, valueOf
            // throws, the inner catch keeps this value, and the box shows policyStrings[1].
            String policySetting = IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.name();
            try {
                policySetting = IVersion.RECEIVEFILEEXISTPOLICY.valueOf(service.getPreferencesService().getPref("RECEIVEPOLICY", IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.toString())).name();
            } catch (Exception e) {
            }
            // Position 0 of policyStrings stands for BACKUP and 1 for OVERWRITE;
            // handleVersionControlMenuClicked relies on the same order.
            if (policySetting.equalsIgnoreCase(IVersion.RECEIVEFILEEXISTPOLICY.BACKUP.name())) {
                this.versionComboBox.setValue(IVersion.policyStrings[0]);
            } else if (policySetting.equalsIgnoreCase(IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.name())) {
                this.versionComboBox.setValue(IVersion.policyStrings[1]);
            }
        } catch (Exception e) {
        }

        this.setExamplePath();

    }

    public void setExamplePath() {
        try {
            // If the download service throws, the previous example text stays in place.
            String example = this.service.getDownloadService().getDownloadSpaceFolderExample();
            this.examplePathText.setText(example);
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleSelectDownloadFolderClicked(MouseEvent event) {
        try {
            File selectedDirectory = this.directorychooser.showDialog(DesktopApp.getPrimaryStage());
            // Dialog was cancelled
            if (selectedDirectory == null) {
                return;
            }
            // The path shown is read back from the download service rather than taken from the
            // dialog, so it reflects what the service actually stored.
            service.getDownloadService().setDownloadLocation(selectedDirectory.getAbsolutePath());
            String dlocation = service.getDownloadService().getDownloadDir().getAbsolutePath();
            downloadlocation.setText(dlocation);
            setExamplePath();
        } catch (Exception e) {
            DesktopApp.showError(e.getMessage());
        }
    }

    @FXML
    private void handleMyIdCheckboxClicked(ActionEvent event) {
        service.getPreferencesService().setPref("DOWNLOAD_FOLDER_INC_SELFID",
                Boolean.toString(myEmailCheckBox.isSelected()));
        setExamplePath();
    }

    @FXML
    private void handleFolderStructureMenuClicked(ActionEvent event) {
        service.getPreferencesService().setPref("DOWNLOAD_FOLDER_ALGO",
                Integer.toString(subfolderoptionsComboBox.getSelectionModel().getSelectedIndex()));
        setExamplePath();
    }

    @FXML
    private void handleVersionControlMenuClicked(ActionEvent event) {
        switch (this.versionComboBox.getSelectionModel().getSelectedIndex()) {
            case 0 -> {
                // BACKUP is stored only when the license allows the versioned-download feature;
                // otherwise an error is shown and the stored policy stays as it was.
                if (DesktopApp.getInstance().getService().getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_Download_Version.name())) {
                    service.getPreferencesService().setPref("RECEIVEPOLICY", IVersion.RECEIVEFILEEXISTPOLICY.BACKUP.toString());
                } else {
                    DesktopApp.showError("No license");
                }
            }
            case 1 -> {
                service.getPreferencesService().setPref("RECEIVEPOLICY", IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.toString());
            }
        }
        setExamplePath();
    }

}
