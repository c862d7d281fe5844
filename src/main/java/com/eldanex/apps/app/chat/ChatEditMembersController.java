package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.app.contacts.ContactsSelectionController;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * Members editor for one chat space. It lists the current members in the contacts selection and
 * adds the selected devices when Save is clicked.
 */
public class ChatEditMembersController
		implements Lifecycle, Initializable {

	Map<String, String> space;
	@FXML public HeaderController headerController;
	@FXML public ContactsSelectionController contactsSelectionController;
	
	List<Map<String, String>> currentMembers;
	
	
//GUI components
	@FXML private ToolBar toolbar;
     
	@FXML private ImageView closeButton;
	@FXML private ImageView saveButton;
	

    @Override
    public void initialize(URL url, ResourceBundle rb) { 
    	   	
    }

    @Override
	public void onCreate(Object data) {
    	// Data must be a map holding ISpace.SPACEID. The cast is unchecked, so a map of another
    	// type fails only where it is used.
    	space = (Map<String, String>) data;
    	//show the chat members in the contacts selection
    	currentMembers = DesktopApp.getInstance().getService().getSpaceService().getMembers( space.get(ISpace.SPACEID) );
    	contactsSelectionController.onCreate(currentMembers);
    	// Runs after the selection controller has received the current members in its onCreate.
    	contactsSelectionController.removeSelectedContactsFromList();
    	
	}

    @Override
    public void refresh(Object data) {
    	// Only the space map is replaced here. Members loaded in onCreate are not reloaded.
    	space = (Map<String, String>) data;
    }
    
	@Override
	public void onDestroy(Object data) { 
		
	}   
        
        
    @FXML
    private void handleCancelButtonClicked(MouseEvent event) {
    	// the dialog has no buttons of its own: this hides its window, as the window's close control does
    	closeButton.getScene().getWindow().hide();
    }

    
    @FXML
    private void handleSaveButtonClicked(MouseEvent event) { 
	    try{ 
	    	List<Map<String, String>> selectedDevices = contactsSelectionController.selectedDevices;
	    	Exception failure = null;
	    	for(Map<String, String> userDevice: selectedDevices){
	    		// Each device is added on its own, so a failure for one device is skipped and the
	    		// loop carries on. A failure is reported once the loop ends.
	    		try {
	    			DesktopApp.getInstance().getService().getChatService().addMember( space.get(ISpace.SPACEID), userDevice.get(IUser.USERID), userDevice.get(IUser.DEVICEID) );
				} catch (Exception e) {
					failure = e;
				}
	    	}
	    	if (failure != null) {
	    		DesktopApp.showError("Problem adding members because " + failure.getMessage());
	    	} else {
	    		DesktopApp.showPopup("Members updated. You can close this if you like."); 
	    	}
	    	 
    	} catch(Exception ex){
    		DesktopApp.showError("Problem deleting because " + ex.getMessage()); 
    	}
    
    }

    
    

}
