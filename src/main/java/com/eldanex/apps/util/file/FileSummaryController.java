/*
 * Shows one file's name in a small FXML view and reports when the user asks to remove it. onCreate
 * stores the File and fills the label. A click on the remove control passes REMOVED and that same
 * File to the callback given to setCallBack. With no callback set, the click does nothing.
 */
package com.eldanex.apps.util.file;

import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents;
import com.eldanex.base.service.ICallback;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class FileSummaryController implements Lifecycle, Initializable {
	@FXML
	Label fileName;

	@FXML
	ImageView closeButton;
	File file;
	
	ICallback<ViewEvents.ViewEventType,Object> callback;

	@Override
	public void initialize(URL location, ResourceBundle resources) {



	}
	
	public void setCallBack(ICallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Object data) {
		// The data must be a File. Anything else throws ClassCastException here, outside the try
		// block, so a null label is the only failure that is swallowed.
		this.file = (File)data;
		
		try {
			fileName.setText(file.getName());
		} catch (Exception ex) {

		}

	}

	@Override
	public void refresh(Object data) {

	}

	@Override
	public void onDestroy(Object data) {

	}
	
	@FXML
	private void handleRemoveClicked(MouseEvent event) {
		
		if(callback!=null)
		{
			callback.handleEvent(ViewEvents.ViewEventType.REMOVED, this.file);
		}
		
	}

}
