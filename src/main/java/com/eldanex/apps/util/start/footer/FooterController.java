/*
 * Drives the previous and next buttons of a step-by-step view. Each button is bound to a view name
 * and, when pressed, loads that view and puts it into the main window's side area through setBody.
 * The buttons can also be disabled, and the whole footer can be hidden.
 */
package com.eldanex.apps.util.start.footer;

import com.eldanex.apps.DesktopApp;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

public class FooterController implements Initializable {

	@FXML
	private Button previousButton;

	@FXML
	private Button nextButton;
	
	@FXML
	private AnchorPane footer;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}


	public void setOnNextAction(String viewName, boolean createInstance) {
		// setOnAction keeps a single handler, so calling this again replaces the earlier target
		// view rather than adding one.
		nextButton.setOnAction(action -> setBody(viewName, createInstance));
	}

	public void setOnPrevAction(String viewName, boolean createInstance) {
		previousButton.setOnAction(action -> setBody(viewName, createInstance));
	}

	public void setNextDisable(boolean val) {
		nextButton.setDisable(val);
	}

	public void setPrevDisable(boolean val) {
		previousButton.setDisable(val);
	}

	public void setBody(String name, boolean lifecycle) {
		// The flag is passed to loadViewWithController as its lifecycle argument; only the loaded
		// parent node is kept.
		Parent parent = DesktopApp.loadViewWithController(name, lifecycle).parent;
		DesktopApp.getMainWindow().setSideNode(parent);
	}
	
	public void setFooterVisible(boolean val) {
		footer.setVisible(val);
	}
}
