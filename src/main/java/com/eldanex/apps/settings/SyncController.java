/*
 * Edits the sync service's poll time. initialize shows the current value as text, and the save
 * handler parses the field and writes it back, showing a popup either way.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class SyncController implements Initializable
{
    @FXML public HeaderController headerController;
    @FXML private ImageView saveButton;
    @FXML private TextField pollTimeTextField;
    
	@Override
	public void initialize(URL url, ResourceBundle rb) 
	{
		headerController.setHeader(RB.getString("sync.label.head"));
        headerController.setHelpPage("manage-settings-help/sync/");
        // There is no try here, so a failing service read propagates out of initialize.
        pollTimeTextField.setText(Integer.toString(DesktopApp.getInstance().getService().getSyncService().getPollTime()));  
	}

	@FXML
	private void handleSaveButtonClicked(MouseEvent event)
	{
		try 
		{
			// Text such as "" or "5m" makes parseInt throw NumberFormatException. Nothing is
			// stored and the error popup shows the message.
			DesktopApp.getInstance().getService().getSyncService().setPollTime(Integer.parseInt(pollTimeTextField.getText()));
			DesktopApp.showPopup(RB.getString("sync.settings.saved"));
		} 
		catch (Exception e) 
		{
			DesktopApp.showError(RB.getString("sync.popup.errorset") + e.getMessage());
		}
	}
	
	/**
	 * The body is empty, so typed keys are not filtered and the only validation is the parse on
	 * save.
	 */
	@FXML
	private void handleKeyTyped(KeyEvent event)
	{
		
	}
}
