/*
 * Manages the custom web drop URL. initialize shows the stored preference, save stores the field's
 * URL, test opens the stored URL in the browser, and copy puts the site's embed code on the system
 * clipboard. Every handler catches its own exception and reports it in an error popup.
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

public class WebDropController implements Initializable {
	@FXML public HeaderController headerController;
	@FXML private TextField urlTextField;

	@Override
	public void initialize(URL url, ResourceBundle rb) 
	{
		headerController.setHeader(RB.getString("webdropset.head.label"));
		headerController.setHelpPage("manage-settings-help/creating-a-custom-web-drop-url/");
		// An empty string default means "no custom URL". Both save and test treat the empty string
		// that way.
		String pref = DesktopApp.getService().getPreferencesService().getPref(IPreferences.WEBDROPCUSTOMURL, "");
		urlTextField.setText(pref);
	}

	@FXML
	private void handleCopyCodeClicked(MouseEvent event)
	{
		try 
		{
			String code = DesktopApp.getInstance().getService().getSpaceService().getWebDropEmbedCodeForSite();
			StringSelection selection = new StringSelection( code );
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Passing null as the owner means this code gets no callback when another program
			// replaces the clipboard contents.
			clipboard.setContents( selection, null );
			DesktopApp.showPopup(RB.getString("webdrop.setting.code"));
		}
		catch (Exception e) 
		{
			DesktopApp.showError(RB.getString("webdrop.setting.codefailed") + " " + e.getMessage());
		}
	}
	
	@FXML
	private void handleSaveLinkClicked(MouseEvent event)
	{
		try
		{
			// A non-empty URL goes to a new WebAppsService built on the app service. An empty
			// field clears the preference directly instead.
			if (!urlTextField.getText().isEmpty())
			{
				WebAppsService apps = new WebAppsService(DesktopApp.getInstance().getService());
				apps.saveWebDropURLForSite(urlTextField.getText());
			}
			else
			{
				DesktopApp.getService().getPreferencesService().setPref(IPreferences.WEBDROPCUSTOMURL, "");
			}
		
			DesktopApp.showPopup(RB.getString("notification.popup.saved"));	
		}
		catch (Exception e) 
		{
			DesktopApp.showError(RB.getString("webdropset.label.failedsave") + e.getMessage());
		}
	}
	
	@FXML
	private void handleTestClicked(MouseEvent event)
	{
		try
		{
			// Test reads the stored preference, not the text field, so unsaved edits are not what
			// opens. Clicking test with nothing stored does nothing.
			String pref = DesktopApp.getService().getPreferencesService().getPref(IPreferences.WEBDROPCUSTOMURL, "");
			if (!pref.isEmpty())
				DesktopApp.openBrowser(new URI(pref));		
		}
		catch (Exception e) 
		{
			DesktopApp.showError(RB.getString("webdropset.label.failedtest") + e.getMessage());
		}
	}
}
