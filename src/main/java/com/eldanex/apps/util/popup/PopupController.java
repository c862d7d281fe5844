/*
 * Shows a text message in a popup label. onCreate displays data.toString(), and a failure such as
 * null data is swallowed, leaving the label unchanged. refresh and onDestroy do nothing.
 */
package com.eldanex.apps.util.popup;

import com.eldanex.apps.Lifecycle;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class PopupController implements Lifecycle, Initializable {

	@FXML
	private Label popupLabel;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

	}

	@Override
	public void onCreate(Object data) {
		try {
			popupLabel.setText(data.toString());
		}catch(Exception ex) {

		}
	}

	@Override
	public void onDestroy(Object data) {

	}

	@Override
	public void refresh(Object data) {

	}

}
