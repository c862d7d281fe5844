/*
 * Controls the main window's BorderPane: it fills the center on start, swaps it whenever a REFRESH
 * view event carries a new node, and refreshes the chat list when a space changes. initialize
 * subscribes to SPACECHANGED, puts a welcome title with the user's name and ID in the window's
 * bottom node, loads the inbox view, hands the pane to DesktopApp, restores the window bounds and
 * starts the tour.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.app.chat.ChatsController;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.ILicense;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import resources.RB;

public class MainController implements ICallback<ViewEventType, Object>, Initializable {
	@FXML private BorderPane mainContent;
	@FXML ChatsController chatsController;
	
	/**
	 * A REFRESH payload must be a Node; anything else fails the cast, the trace is printed and the
	 * current center stays. Other event types are ignored.
	 */
	@Override
	public void handleEvent(ViewEventType type, Object payload) {
		if (type == ViewEventType.REFRESH) {
			try{
				Node node = (Node) payload;
				node.getStyleClass().add("mainCenter");
				this.mainContent.setCenter(node);
			} catch(Exception e){
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try{
            // systemEvents is created by its field initializer before FXML calls initialize, so
            // the subscription gets a live callback.
            EventService.subscribe(EVENT.SPACECHANGED, systemEvents);
		} catch(Exception e2){
			
		}
		
		try{
        	// If any lookup fails, no title is set and startup continues.
        	String title = RB.getString("eldanex.main.titie.welcome") + " " + DesktopApp.getInstance().getService().getContactsService().getFullName(DesktopApp.getInstance().getService().getUserService().getSelfID()) + " - " + DesktopApp.getInstance().getService().getUserService().getSelfID() + " (5.9.0.0)";
        	Label titleLabel = new Label(title);
	    	DesktopApp.getMainWindow().setBottomNode(titleLabel);
		} catch(Exception e){
			
		}

		try{
	        // Loads the inbox view with an empty payload and uses its root as the first center,
	        // with the same mainCenter style that handleEvent applies.
	        Node node = DesktopApp.loadViewWithController(DesktopApp.getInstance().inboxView(), "").parent;
			node.getStyleClass().add("mainCenter");
			this.mainContent.setCenter(node);
		} catch(Exception e){
			e.printStackTrace();
		}   
		
		DesktopApp.setMainPane(mainContent);
		DesktopApp.restoreWindowBounds();
		// the tutorial, once, when the main window first opens after a sign-in
		DesktopApp.showTourAsync();
		return;
	}
    
    ICallback<EVENT, Object> systemEvents = new ICallback<EVENT, Object>() {

		@Override
		public void handleEvent(EVENT event, Object payload) {
			onSystemEvent(event);
		}
		
		private void onSystemEvent(EVENT eventType){
			if(eventType == EVENT.CONTACTSTATUSCHANGED){

			} else if(EVENT.SPACECHANGED == eventType){
				// The chat list is refreshed only when the Chat app license is present;
				// chatsController is injected by FXML.
				if(DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Chat.name())){
					chatsController.refresh("");
				}
			}
		}
    };
}
