/*
 * Backs the notification settings screen. initialize loads six boolean preferences into
 * checkboxes: three default to true and three to false. Nothing is stored until the save image is
 * clicked; the save handler then writes all six back as "true"/"false" strings in one pass and
 * reports success or the failure message.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IPreferences;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class NotificationsController implements Initializable
{
    public IService service;
    /**
     * Cached in initialize; the save handler uses it without a null check, so it relies on
     * initialize having run first.
     */
    IPreferencesService preferenceService;

    @FXML private HeaderController headerController;
    @FXML private CheckBox displaynotif;
    @FXML private CheckBox autotips;
    @FXML private CheckBox warningnofiles;
    @FXML private CheckBox deviceoffline;
    @FXML private CheckBox msgsentemail;
    @FXML private CheckBox autoshowtransfer;
    @FXML private ImageView saveButton;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        headerController.setHeader(RB.getString("notification.label.head"));
        headerController.setHelpPage("manage-settings-help/changing-notifications-and-alerts/");
        service = DesktopApp.getService();
        preferenceService = service.getPreferencesService();

        // Each default applies only when the key has no stored value. The first three keys fall
        // back to true, the rest to false.
        displaynotif.setSelected(preferenceService.getBooleanPref(IPreferences.DISPLAYNOTFN, true));
        autotips.setSelected(preferenceService.getBooleanPref(IPreferences.DISPLAYAUTOTIPS, true));
        deviceoffline.setSelected(preferenceService.getBooleanPref(IPreferences.SENDDEVICEOFFLINEEMAIL, true));
        warningnofiles.setSelected(preferenceService.getBooleanPref(IPreferences.DISPLAYNOFILESWARN, false));
        msgsentemail.setSelected(preferenceService.getBooleanPref(IPreferences.SENDMESSAGEFULLYSENTEMAIL, false));
        autoshowtransfer.setSelected(preferenceService.getBooleanPref(IPreferences.AUTOSHOWTRANSFERS, false));
    }

    @FXML
    private void handleSaveButtonClicked(MouseEvent event)
    {
        try
        {
            // The writes happen in order with no rollback: if one setPref throws, the earlier keys
            // stay saved and the error popup is shown.
            preferenceService.setPref(IPreferences.DISPLAYNOTFN, String.valueOf(displaynotif.isSelected()));
            preferenceService.setPref(IPreferences.DISPLAYAUTOTIPS, String.valueOf(autotips.isSelected()));
            preferenceService.setPref(IPreferences.SENDDEVICEOFFLINEEMAIL, String.valueOf(deviceoffline.isSelected()));
            preferenceService.setPref(IPreferences.DISPLAYNOFILESWARN, String.valueOf(warningnofiles.isSelected()));
            preferenceService.setPref(IPreferences.SENDMESSAGEFULLYSENTEMAIL, String.valueOf(msgsentemail.isSelected()));
            preferenceService.setPref(IPreferences.AUTOSHOWTRANSFERS, String.valueOf(autoshowtransfer.isSelected()));
            DesktopApp.showPopup(RB.getString("notification.popup.saved"));
        }
        catch (Exception e)
        {
            DesktopApp.showError(RB.getString("notification.popup.failed") + e.getMessage());
        }
    }
}
