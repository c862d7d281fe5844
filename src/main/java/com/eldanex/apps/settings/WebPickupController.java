/*
 * Manages the custom web pickup URL, with the same pattern as the web drop screen. The preference
 * is shown on load, save stores or clears it, test opens the stored value, and copy puts the
 * site's pickup embed code on the clipboard. The copy popups use literal text rather than resource
 * keys.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IPreferences;
import com.eldanex.core.service.WebAppsService;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class WebPickupController implements Initializable 
{
	@FXML public HeaderController headerController;
	@FXML private TextField urlTextField;

	@Override
	public void initialize(URL url, ResourceBundle rb) 
	{
		headerController.setHeader(RB.getString("webpickupset.label.head"));
		headerController.setHelpPage("manage-settings-help/creating-a-custom-web-link-url/");
		// An empty string default means "no custom URL" for the save and test handlers.
		String pref = DesktopApp.getService().getPreferencesService().getPref(IPreferences.WEBPICKUPCUSTOMURL, "");
		urlTextField.setText(pref);
	}
	
	@FXML
	private void handleCopyCodeClicked(MouseEvent event)
	{
		try 
		{
			String code = DesktopApp.getInstance().getService().getSpaceService().getWebPickupEmbedCodeForSite();
			StringSelection selection = new StringSelection( code );
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// A null owner means no notification when the clipboard is taken over by another
			// program.
			clipboard.setContents( selection, null );
			DesktopApp.showPopup("Embed code copied to clipboard. Use paste to get it.");
		}
		catch (Exception e) 
		{
			DesktopApp.showError("Failed to copy because " + e.getMessage());
		}
	}
	
	@FXML
	private void handleSaveLinkClicked(MouseEvent event)
	{
		try
		{
			// An empty field writes the empty preference directly; any other text goes through a
			// new WebAppsService.
			if (!urlTextField.getText().isEmpty())
			{
				WebAppsService apps = new WebAppsService(DesktopApp.getInstance().getService());
				apps.saveWebPickupURLForSite(urlTextField.getText());
			}
			else
			{
				DesktopApp.getService().getPreferencesService().setPref(IPreferences.WEBPICKUPCUSTOMURL, "");
			}
		
			DesktopApp.showPopup(RB.getString("notification.popup.saved"));	
		}
		catch (Exception e) 
		{
			// This screen reuses the web drop resource keys for its save and test failure
			// messages.
			DesktopApp.showError(RB.getString("webdropset.label.failedsave") + e.getMessage());
		}
	}
	
	@FXML
	private void handleTestClicked(MouseEvent event)
	{
		try
		{
			// The stored preference is opened, not the text field, so a URL must be saved before
			// it can be tested.
			String pref = DesktopApp.getService().getPreferencesService().getPref(IPreferences.WEBPICKUPCUSTOMURL, "");
			if (!pref.isEmpty())
				DesktopApp.openBrowser(new URI(pref));		
		}
		catch (Exception e) 
		{
			DesktopApp.showError(RB.getString("webdropset.label.failedtest") + e.getMessage());
		}
	}
}
