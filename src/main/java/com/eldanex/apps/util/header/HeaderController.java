/*
 * Controls a page header. It sets the title text, can switch to a green style, can hide the help
 * button, and opens a help page in the browser. setHeader records the title so the help click can
 * fall back to it when no help page was set. setHeaderGreen changes only the label text and does
 * not record the title.
 */
package com.eldanex.apps.util.header;

import com.eldanex.apps.DesktopApp;

import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class HeaderController implements Initializable {

    @FXML
    private HBox headerhbox;

    @FXML
    private VBox headervbox;

    @FXML
    private Label headerTitle;

    @FXML
    private ImageView helpButton;
    
    /**
     * helpPage is used as the last path segment of the help URL; title is only the fallback for
     * it.
     */
    private String helpPage,title;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setHeader(String title) {
        headerTitle.setText(title);
        this.title=title;
    }
    
    public void setHeaderGreen(String title) {
        // clear() drops every style class, including any set in the FXML, so each node ends up
        // with just the one green class.
        headerhbox.getStyleClass().clear();
        headerhbox.getStyleClass().add("headerContainerGreen");
        headervbox.getStyleClass().clear();
        headervbox.getStyleClass().add("headerSubContainerGreen");
        headerTitle.getStyleClass().clear();
        headerTitle.getStyleClass().add("headerTitleGreen");
        headerTitle.setText(title);
    }
    
    public void setHeaderRed() {
    }
    
    public void setHelpPage(String page) {
    	this.helpPage=page;
    }


    /**
     * Opens the help page named by helpPage on the support site. If helpPage is null it uses the
     * title from setHeader; with neither it opens the general help page.
     */
    @FXML
    private void handleHelpClicked(MouseEvent event) {
    	
    	// The fallback is written into helpPage itself, so after the first click a later setHeader
    	// no longer changes which page opens.
    	if(helpPage==null) helpPage=title;
    	
    	try {

        	if(helpPage!=null) {
        		// The page name is appended without encoding. A name with a space makes the URI
        		// constructor throw, which is caught, and control then falls through to the
        		// general page below.
        		DesktopApp.openBrowser(new URI( "https://www.support.example/help/"+helpPage));
        		return;
        	}
    	}catch(Exception ex) {
    		ex.printStackTrace();

    	}
    	
		// fall back to the general help page
		try {
			DesktopApp.openBrowser(new URI("https://www.support.example/help"));
		} catch (Exception e) {

		}
    }

	public void removeHelpButton() {
		helpButton.setVisible(false);
		
	}
    
    

}
