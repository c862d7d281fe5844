/*
 * Backs the account settings screen: initialize fills the header, toggles, language list, device
 * name, avatar and version label from the preferences service and EldanexProperties, then each
 * handler writes one control's value back when the user changes it. Most toggles go to the
 * preferences service, while autologin and the language choice go to EldanexProperties and are
 * saved at once. The service field is set in initialize and most handlers use it, so they assume
 * initialize has already run. The device-name and update actions report their results through
 * DesktopApp popups.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.AppUpdater;
import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewStatePrefs;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.apps.util.widgets.ImageFormats;
import com.eldanex.apps.util.widgets.ImageScaler;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import resources.RB;

public class AccountController implements Initializable {

    // FXML-bound controls
    @FXML
    private HeaderController headerController;
    @FXML
    CheckBox autoupdatecheck, autologincheck, hidedevicecheck;@FXML
    TextField deviceName;
    @FXML
    private Label versionLabel;
    @FXML
    private CheckBox autoAcceptConnectionRequestsCheckbox;
    @FXML
    private ComboBox<String> langBox;
    @FXML
    ImageView contactIcon;
    @FXML
    private Label languageLabel;
    @FXML
    private CheckBox newInboxViewCheckBox;
    @FXML
    private Label newInboxViewLabel;

    final FileChooser fileChooser = new FileChooser();
    public IService service;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Binding the header label
        headerController.setHeader(RB.getString("account.setting.head"));
        headerController.setHelpPage("manage-settings-help/account/");

        // Fetched before any preference read below; every later service call in this method goes
        // through this instance.
        service = DesktopApp.getService();

        // Autologin is read from EldanexProperties, not the preferences service, and defaults to
        // true. autoLogin() writes to the same store.
        boolean do_autologin = EldanexProperties.getBooleanProperty(ViewStatePrefs.AUTOLOGIN, true);

        // These defaults apply when the key was never written: auto-update starts on, device
        // hiding starts off.
        boolean doautoupdate = service.getPreferencesService().getBooleanPref(ViewStatePrefs.DO_AUTO_UPDATES, true);
        boolean hidedevice = service.getPreferencesService().getBooleanPref(ViewStatePrefs.DEVICEHIDDEN, false);
        autoupdatecheck.setSelected(doautoupdate);
        autologincheck.setSelected(do_autologin);
        hidedevicecheck.setSelected(hidedevice);
        // The language is stored by its display name, not by a locale code, so the stored string
        // must equal one of the entries below to be preselected.
        String localeLang = EldanexProperties.getProperty(ViewStatePrefs.LOCALE_LANG, "English");
        // The listener maps names to locales by array position, so each name's index must stay
        // paired with the branch that loads its locale; reordering the array without the branches
        // would save one name but load another locale.
        String[] languages = {"Arabic", "Chinese (Simplified)", "Dutch", "English", "Filipino", "French", "German", "Greek", "Hindi", "Indonesian", "Italian", "Japanese", "Korean", "Polish", "Portuguese", "Russian", "Spanish", "Turkish", "Urdu", "Ukrainian"};
        langBox.getItems().addAll(languages);
        langBox.getSelectionModel().select(localeLang);
        // Added only after the initial select above, so showing the saved language does not itself
        // trigger a save and the restart popup.
        langBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (options, oldValue, newValue) -> {
            String lang = (String) newValue;
            if (lang.equals(languages[0])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[0]);
                RB.load(new Locale("ar", "AR"));
            } else if (lang.equals(languages[1])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[1]);
                RB.load(new Locale("zh", "ZH"));
            } else if (lang.equals(languages[2])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[2]);
                RB.load(new Locale("nl", "NL"));
            } else if (lang.equals(languages[3])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[3]);
                RB.load(Locale.ENGLISH);
            } else if (lang.equals(languages[4])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[4]);
                RB.load(new Locale("fil", "FIL"));
            } else if (lang.equals(languages[5])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[5]);
                RB.load(new Locale("fr", "FR"));
            } else if (lang.equals(languages[6])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[6]);
                RB.load(new Locale("de", "DE"));
            } else if (lang.equals(languages[7])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[7]);
                RB.load(new Locale("el", "EL"));
            } else if (lang.equals(languages[8])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[8]);
                RB.load(new Locale("hi", "HI"));
            } else if (lang.equals(languages[9])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[9]);
                RB.load(new Locale("ido", "IDO"));
            } else if (lang.equals(languages[10])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[10]);
                RB.load(new Locale("it", "IT"));
            } else if (lang.equals(languages[11])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[11]);
                RB.load(new Locale("ja", "JA"));
            } else if (lang.equals(languages[12])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[12]);
                RB.load(new Locale("ko", "KO"));
            } else if (lang.equals(languages[13])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[13]);
                RB.load(new Locale("pl", "PL"));
            } else if (lang.equals(languages[14])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[14]);
                RB.load(new Locale("pt", "PT"));
            } else if (lang.equals(languages[15])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[15]);
                RB.load(new Locale("ru", "RU"));
            } else if (lang.equals(languages[16])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[16]);
                RB.load(new Locale("es", "ES"));
            } else if (lang.equals(languages[17])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[17]);
                RB.load(new Locale("tr", "TR"));
            } else if (lang.equals(languages[18])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[18]);
                RB.load(new Locale("ur", "UR"));
            } else if (lang.equals(languages[19])) {
                EldanexProperties.setProperty(ViewStatePrefs.LOCALE_LANG, languages[19]);
                RB.load(new Locale("uk", "UK"));
            }
            // Runs after whichever branch matched: the chosen name is persisted and the user is
            // asked to restart, because labels already on screen are not re-read here after
            // RB.load.
            EldanexProperties.save();
            DesktopApp.showPopup(RB.getString("accountsettings.popup.restartapplication"));
        });
        // If reading the preference throws, the checkbox keeps the state defined in the FXML.
        try {
            boolean autoacceptconnectionrequestcheck = service.getPreferencesService().getBooleanPref(ViewStatePrefs.AUTOACCEPTCONNECTIONREQUESTS, true);
            autoAcceptConnectionRequestsCheckbox.setSelected(autoacceptconnectionrequestcheck);
        } catch (Exception e) {
        }

        // Shows the current system user name, which setDeviceName overwrites when the user saves.
        deviceName.setText(service.getUserService().getSYS_UNAME());
        contactIcon.setImage(AvatarLoader.getAvatar(service.getUserService().getSelfID()));
        versionLabel.setText("5.9.0.0-121721.1619");
        showNewInboxViewCheckBox();
    }

    @FXML
    public void autoUpdate() {
        // The checkbox state is stored as the string "true" or "false", the form getBooleanPref
        // reads back in initialize; the log line then records the value read back after saving.
        service.getPreferencesService().setPref(ViewStatePrefs.DO_AUTO_UPDATES,
                Boolean.toString(autoupdatecheck.isSelected()));
        PreferencesService.setPref(ViewStatePrefs.DO_AUTO_UPDATES, null);
        PreferencesService.save();
        LogService.log("autoupdate.set:"
                + service.getPreferencesService().getBooleanPref(ViewStatePrefs.DO_AUTO_UPDATES, true), Level.SEVERE);
    }

    @FXML
    public void autoLogin() {
        // Stored in the same store initialize reads from and saved right away with
        // EldanexProperties.save().
        EldanexProperties.setProperty(ViewStatePrefs.AUTOLOGIN,
                Boolean.toString(autologincheck.isSelected()));
        EldanexProperties.save();
    }

    @FXML
    public void hideDevice() {
        // Only updates the preferences service; unlike autoUpdate, no save is called here.
        service.getPreferencesService().setPref(ViewStatePrefs.DEVICEHIDDEN,
                Boolean.toString(hidedevicecheck.isSelected()));
    }

    @FXML
    public void setDeviceName() {
        try {
            // The success popup is reached only if the rename does not throw; otherwise the
            // exception's message is appended to the failure text.
            service.getUserService().setSYS_UNAME(deviceName.getText());
            DesktopApp.showPopup(RB.getString("account.popup.update"));
        } catch (Exception e) {
            DesktopApp.showError(RB.getString("account.popup.failupdate") + e.getMessage());
        }
    }

    @FXML
    public void handleSelectProfilePictureClicked() {

        // The destination file is derived from the self ID before the dialog opens; the chosen
        // image is written over it.
        File fileWrite = DownloadService.getProfilePicFile(service.getUserService().getSelfID());
        // Several files may be picked, but only the first one is used below.
        List<File> list = fileChooser.showOpenMultipleDialog(DesktopApp.getPrimaryStage());
        // Dialog was cancelled
        if (list == null || list.isEmpty()) {
            return;
        }
        File CHOSENAVITAR = list.get(0);
        try {
            // Scales the chosen image to 150 by 150 and writes it as JPG into the profile picture
            // file; the steps below run only if this succeeds.
            ImageScaler.scaleImage(CHOSENAVITAR, fileWrite, 150, 150, ImageFormats.ImageFormat.JPG);
            service.getPreferencesService().setPref(String.valueOf(IUsage.USAGE.PROFILE_PIC_SET), "true");
            // Reloads the avatar from the file just written, so it must come after the scaling
            // step; contacts are then pinged in the background.
            contactIcon.setImage(AvatarLoader.getAvatar(service.getUserService().getSelfID()));
            service.getContactsService().pingAllContactsBG();
        } catch (Exception e) {
            // Failures go only to the error stream, and the avatar on screen stays as it was.
            e.printStackTrace();
        }
    }

    @FXML
    public void handleCheckAndInstallUpdates() {
        try {
            AppUpdater updater = new AppUpdater(true);
            // The install notice is shown before applyUpdates runs; with nothing pending only the
            // no-update popup appears.
            if (updater.hasPendingUpdates() == true) {
                DesktopApp.showPopup(RB.getString("account.update.install"));
                updater.applyUpdates(true);
            } else {
                DesktopApp.showPopup(RB.getString("account.popup.noupdate"));
            }
        } catch (Exception ex) {
            // A failed check is both logged and shown, reusing the failed-update message that
            // setDeviceName also uses.
            LogService.log("update.check.failed:" + ex.getMessage(), Level.SEVERE);
            DesktopApp.showError(RB.getString("account.popup.failupdate") + ex.getMessage());
        }
    }

    @FXML
    private void handleAutoAcceptConnectionRequestClicked(ActionEvent event) {

        // Stored in the same string form as the other toggles; initialize reads it back with a
        // default of true.
        service.getPreferencesService().
                setPref(ViewStatePrefs.AUTOACCEPTCONNECTIONREQUESTS,
                        Boolean.toString(autoAcceptConnectionRequestsCheckbox.isSelected()));

    }

    // Displays the checkbox only if the self ID ends with the given domain
    private void showNewInboxViewCheckBox() {
        String contactID = service.getUserService().getSelfID();
        // For any other self ID the checkbox and label keep whatever visibility the FXML gives
        // them.
        if (contactID.endsWith("vendor.example")) {
            newInboxViewCheckBox.setVisible(true);
            newInboxViewLabel.setVisible(true);
            newInboxViewLabel.setText("Enable new inbox/outbox view");
            // Same key that handleNewInboxViewChecked writes; it defaults to off when never set.
            boolean prefering = service.getPreferencesService().getBooleanPref("PREFERENCE_NEW_INBOX_VIEW", false);
            newInboxViewCheckBox.setSelected(prefering);
        }
    }

    // Sets the new inbox/outbox preference
    public void handleNewInboxViewChecked() {
        // Writes "true" or "false" under the key read in showNewInboxViewCheckBox, so the box
        // opens in the saved state next time.
        if (newInboxViewCheckBox.isSelected()) {
            service.getPreferencesService().setPref("PREFERENCE_NEW_INBOX_VIEW", Boolean.TRUE.toString());
        } else {
            service.getPreferencesService().setPref("PREFERENCE_NEW_INBOX_VIEW", Boolean.FALSE.toString());
        }
    }
}
