/*
 * Reuses the new-sync-rule form to show and edit an existing sync space. onCreate takes the space
 * map, fills the embedded form with the subject, the stored options and the member devices, and
 * routes the form's add action back here, so the rule is updated instead of created. Owners of the
 * space get the edit layout and anyone else gets the read-only layout. The close button and cancel
 * both return to the sync view for the same space.
 */
package com.eldanex.apps.app.sync;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class SyncEditController implements Lifecycle, Initializable{

	Map<String,String> space;
	@FXML SyncNewController syncController;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Object data) {	
		// The caller must pass the space's string map, because every later lookup reads SUBJECT,
		// SPACEID and OWNER from it.
		space = (Map<String,String>)data;
		syncController.headerController.setHeader(RB.getString("syncedit.head.text")+space.get(ISpace.SUBJECT));
        syncController.setSubject(space.get(ISpace.SUBJECT));
        Map<String,String> spaceOptions = DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
        syncController.setOptions(spaceOptions);
        List<Map<String,String>> devices = DesktopApp.getInstance().getService().getSpaceService().getMembers(space.get(ISpace.SPACEID));
        syncController.setMembers(devices);
        // The handler is installed before setReadOnly runs below, and setReadOnly clears it, so
        // for non-owners an ADDED event never reaches update.
        syncController.setActionHandler(new ICallback() {
			public void handleEvent(Object event, Object object) {
	    		if(event.toString().equalsIgnoreCase(ViewEventType.ADDED.name())){
	    			update();
	    		}
	    		else if(event.toString().equalsIgnoreCase(ViewEventType.REMOVED.name())){
	    			//ignore
	    		}
		}});
        if(space.get(ISpace.OWNER).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())){
        	syncController.setEditOnly();
        }
        else{
        	syncController.setReadOnly();
        }
        syncController.closeButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
        	public void handle(MouseEvent e) { 
        		cancel();
        		e.consume();
        	}});        
	}

	@Override
	public void onDestroy(Object data) {
	}

	@Override
	public void refresh(final Object data) {	
	}
	
	private void update() {
		try {
			// Sends the form's current device list and options under the space's original owner
			// and subject. setEditOnly makes the subject field non-editable here, so the subject
			// cannot change.
			DesktopApp.getInstance().getService().getSyncService().updateRule(space.get(ISpace.OWNER), space.get(ISpace.SUBJECT), syncController.selectedDevices, syncController.getOptions());
			DesktopApp.showPopup(RB.getString("syncedit.popup.update"));
		} catch (Exception e) {
			DesktopApp.showError(RB.getString("syncedit.popup.error")+e.getMessage());
		}
	}
	
	public void cancel() {
		DesktopApp.showMainCenter(DesktopApp.syncViewFxml, space);
	}
	
}
