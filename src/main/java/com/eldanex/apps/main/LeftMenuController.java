/*
 * Drives the left navigation menu: each click handler highlights the clicked entry and asks
 * DesktopApp to show a view in the main center area, while the settings menu items swap the view
 * without moving the highlight. initialize marks the inbox as selected, fills the count badges and
 * the license label, subscribes one shared callback to five events and builds the create menu
 * items. Events are routed to the JavaFX thread, and every label refresh is queued again with
 * Platform.runLater, so updates land on a later pulse even when started from the FX thread.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.app.reports.ReportsViewController;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;

import resources.RB;

public class LeftMenuController   implements Initializable {	
	/**
	 * The entry currently carrying the itemSelected style; null until the first successful
	 * setSelected, and left unchanged when setSelected is given null.
	 */
	private Node nodeLastSelected;
	@FXML private MenuButton menuContainer;
	@FXML private Label inboxlabel;
	@FXML private Label outboxlabel;
	@FXML private Label reportsLabel;
	@FXML private Button upgradeButton;
	@FXML private Label issueLabel;
	@FXML private MenuButton settingsComboBox;
	@FXML private Label helpLabel;
	@FXML private Label exitLabel;
	@FXML private Label licenseLeftLabel;
	
	@FXML private Label contactsLabel;
	@FXML private Label requestCountLabel;
	@FXML private Label transfersLabel;
	@FXML private Label transfersCountLabel;
	@FXML private Label requestLabel;
	@FXML private Label inboxCountLabel;
	
	@FXML private FlowPane inboxContainer;
	@FXML private FlowPane transfersContainer;
	@FXML private FlowPane requestsContainer;
	@FXML private Label tourLabel;
	
	@FXML private MenuItem accountMenuItem;
	@FXML private MenuItem downloadMenuItem;
	@FXML private MenuItem licenseMenuItem;
	@FXML private MenuItem networkMenuItem;
	@FXML private MenuItem notificationMenuItem;
	@FXML private MenuItem reportMenuItem;
	@FXML private MenuItem syncMenuItem;
	@FXML private MenuItem webdropMenuItem;
	@FXML private MenuItem webpickupMenuItem;

	
	/**
	 * One constant per entry built in setMenuActionItems, each passed to its ActionMenuItem
	 * together with this controller.
	 */
	public static enum MenuAction {
		MESSAGE,
		LINK,
		WEBDROP,
		SYNC,
		CHAT,
		SHARE;
	}
	
	public void initialize(URL url, ResourceBundle rb) {
		// The inbox starts highlighted, matching the inbox view that MainController places in the
		// center on start.
		setSelected(inboxContainer);
		refreshLicense();
		updatePendingContactsLabel();
		updateSpaceCountLabels();
		updateXfersCountLabel();
		
		// callback is set by a field initializer, so it already exists here even though it is
		// declared further down; the same instance serves all five subscriptions and _handleEvent
		// tells them apart.
		EventService.subscribe(EVENT.LICENSEREFRESHED, callback);
		EventService.subscribe(EVENT.PENDINGCONNECTION, callback);
		EventService.subscribe(EVENT.XFERSTARTED,callback);
		EventService.subscribe(EVENT.XFERENDED, callback);
		EventService.subscribe(EVENT.SPACECHANGED, callback);
		
		setMenuActionItems();
	}
	
	private void setMenuActionItems(){
		// If any lookup or constructor throws, the stack trace is printed and the items after it
		// are skipped, while those already added stay in the menu.
		try{
			ActionMenuItem messageItem = new ActionMenuItem(RB.getString("left.menu.message"), RB.getString("left.menu.message.desc"), this, MenuAction.MESSAGE);
			messageItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(messageItem);
			
			ActionMenuItem linkItem = new ActionMenuItem(RB.getString("left.menu.link"), RB.getString("left.menu.link.desc"), this, MenuAction.LINK);
			linkItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(linkItem);
			
			ActionMenuItem webdropItem = new ActionMenuItem(RB.getString("left.menu.webdrop"), RB.getString("left.menu.webdrop.desc"), this, MenuAction.WEBDROP);
			webdropItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(webdropItem);
			
			ActionMenuItem syncItem = new ActionMenuItem(RB.getString("left.menu.sync"), RB.getString("left.menu.sync.desc"), this, MenuAction.SYNC);
			syncItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(syncItem);
			
			ActionMenuItem chatItem = new ActionMenuItem(RB.getString("left.menu.chat"), RB.getString("left.menu.chat.desc"), this, MenuAction.CHAT);
			chatItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(chatItem);
			
			ActionMenuItem shareItem = new ActionMenuItem(RB.getString("left.menu.share"), RB.getString("left.menu.share.desc"), this, MenuAction.SHARE);
			shareItem.getStyleClass().add("settingsMenuItems");
			menuContainer.getItems().add(shareItem);
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private ICallback<EVENT, Object> callback = new ICallback<EVENT, Object>() {
		// Handlers may be called from any thread, but UI work must run on the JavaFX thread, so
		// calls from elsewhere are queued with Platform.runLater and calls already on it run at
		// once.
		private void dispatchEvent(EVENT EVENT, Object payload) {
			if (Platform.isFxApplicationThread()) {
				_handleEvent(EVENT, payload);
			}
			else {
				Platform.runLater(new Runnable() {					
					@Override
					public void run() {
						_handleEvent(EVENT, payload);
					}
				});
			}
		}
		
		@Override
		public void handleEvent(EVENT EVENT, Object payload) {
			dispatchEvent(EVENT, payload);			
		}
	};
	
	/**
	 * Runs on the JavaFX thread via dispatchEvent. XFERSTARTED and XFERENDED share one branch
	 * because both change the in-progress transfer count.
	 */
	final void _handleEvent(EVENT EVENT, Object payload) {
		if (EVENT == EVENT.LICENSEREFRESHED) {
			refreshLicense();
		}			
		else if(EVENT == EVENT.PENDINGCONNECTION){
			updatePendingContactsLabel();
		}
		else if(EVENT == EVENT.XFERSTARTED || EVENT == EVENT.XFERENDED){
			updateXfersCountLabel();
		}
		else if(EVENT == EVENT.SPACECHANGED){
			// update space count labels
			updateSpaceCountLabels();
			// A space change while the window is unfocused raises the primary stage; a focused
			// window is left as it is.
			if(!(DesktopApp.getPrimaryStage().isFocused())){
				DesktopApp.getPrimaryStage().toFront();
			}
		}
	}
	
	/**
	 * Queued for the FX thread. With the unlimited feature the label reads Unlimited and the
	 * remaining-data lookup is skipped; otherwise the remaining byte count is formatted by
	 * IOService.bytesToFriendlyString and followed by the localized left suffix. Any exception is
	 * swallowed, leaving the previous text.
	 */
	private void refreshLicense() {
		Platform.runLater(new Runnable() {					
			@Override
			public void run() {
				try {
					if(DesktopApp.getInstance().getService().getLicenseService().hasLicense(ILicense.APPS_LICENSE.Features_Unlimited.name())){
						licenseLeftLabel.setText("Unlimited");
						return;
					}
					licenseLeftLabel.setText(IOService.bytesToFriendlyString(DesktopApp.getInstance().getService().getLicenseService().getLicenseRemainingData()) + " " + RB.getString("license.label.left"));
				} catch(Exception e){
					
				}
			}
		});
	}
		
	@FXML public void handleInboxClicked(){
		setSelected(inboxContainer);
		DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
	}
	
	@FXML public void handleTourClicked(){
		setSelected(tourLabel);
		DesktopApp.showMainCenter(DesktopApp.tourFxml,null);
	}
	
	@FXML public void handleOutboxClicked(){
		setSelected(outboxlabel);
		DesktopApp.showMainCenter(DesktopApp.getInstance().outboxView(), null);
	}
	
	public void newLink(){
		// The create actions clear the highlight, since the new-item views have no entry of their
		// own in the menu.
		setSelected(null);
		DesktopApp.showMainCenter(DesktopApp.linkNewFxml, null);
	}
	
	public void newMessage(){
		setSelected(null);
		DesktopApp.showMainCenter(DesktopApp.messageNewFxml, null);
	}
	
	public void newDrop(){
		setSelected(null);
		DesktopApp.showMainCenter(DesktopApp.webDropNewFxml, null);
	}
	
	public void newSync(){
		setSelected(null);
		DesktopApp.showMainCenter(DesktopApp.syncNewFxml, null);
	}
	
	public void newChat(){
		setSelected(null);
		
		// The chat view opens only with the Chat app license and gets an empty list as its space
		// selection; without the license the signup screen for it is shown instead.
		if (DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Chat.name())) {
			ArrayList spaceSelections = new ArrayList<>();
			DesktopApp.showMainCenter(DesktopApp.chatNewFxml, spaceSelections);
		}
		else {
			DesktopApp.showLicenseSignup(ILicense.APPS_LICENSE.Chat);
		}
	}
	
	public void newShare(){
		setSelected(null);
		
		// Same gate as newChat, using the Drive license.
		if (DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Drive.name())) {
			ArrayList spaceSelections = new ArrayList<>();
			DesktopApp.showMainCenter(DesktopApp.shareNewFxml, spaceSelections);
		}
		else {
			DesktopApp.showLicenseSignup(ILicense.APPS_LICENSE.Drive);
		}
	}
	
	@FXML public void handleContactsClicked(){
		setSelected(contactsLabel);
		try{
	        // The contacts view receives an empty LinkedList as its payload; any failure while
	        // showing it is swallowed after the highlight has already moved.
	        DesktopApp.showMainCenter(DesktopApp.contactsAddFxml,new LinkedList());
		} catch(Exception e){

		}
	}
	
	@FXML public void handleReportsClicked(){
		setSelected(reportsLabel);
		try{
	        // This assumes the loaded controller is a ReportsViewController. A failed cast or
	        // refresh is printed, and the view may already be showing.
	        FxmlViewHolder loader = DesktopApp.showMainCenter(DesktopApp.reportsViewFxml,null);
	        ((ReportsViewController)ReportsViewController.class.cast(loader.controller)).reportsController.refresh();
		} catch(Exception e){
			e.printStackTrace();

		}
	}
	
	@FXML public void handleIssueClicked(){
		setSelected(issueLabel);
		DesktopApp.showMainCenter(DesktopApp.feedbackFxml, null);
	}
	
	@FXML public void handleRequestsClicked(){
		setSelected(requestsContainer);
		// The badge is refreshed on each click as well, not only on PENDINGCONNECTION events.
		updatePendingContactsLabel();
		DesktopApp.showMainCenter(DesktopApp.contactRequestFxml, null);
	}
	
	@FXML private void handleHelpClicked(MouseEvent event){
		setSelected(helpLabel);
		DesktopApp.showMainCenter(DesktopApp.helpFxml, null);
	}
	
	@FXML private void handleExitClicked(MouseEvent event){
		DesktopApp.closeApp(true);
	}
	
	/**
	 * Moves the itemSelected style from the previous entry to currNode. On the first call
	 * nodeLastSelected is null and the removal throws, which is ignored. With a null currNode the
	 * old style is removed, the add throws and nodeLastSelected keeps pointing at the old node, so
	 * nothing stays highlighted and a repeated removal on that node later does no harm.
	 */
	private void setSelected(Node currNode){
		try{
			nodeLastSelected.getStyleClass().remove("itemSelected");
		} catch(Exception e){
			
		}
		try{
			currNode.getStyleClass().add("itemSelected");
			nodeLastSelected = currNode;
		} catch(Exception e){
			
		}

	}
	
	/**
	 * The settings menu items change the center view without touching the highlight;
	 * handleSettingsClicked clears it when the settings button itself is clicked.
	 */
	@FXML private void handleSyncSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsSyncFxml, null);
	}
	
	@FXML private void handleAccountSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsAccountFxml, null);
	}
	
	@FXML private void handleDownloadSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsDownloadFxml, null);
	}
	
	@FXML private void handleLicenseSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsLicenseFxml, null);
	}
	
	@FXML private void handleNetworkSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsNetworkFxml, null);
	}
	
	@FXML private void handleNotificationsSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsNotificationsFxml, null);
	}
	
	@FXML private void handleReportSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsReportFxml, null);
	}
	
	@FXML private void handleWebDropSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsWebDropFxml, null);
	}
	
	@FXML private void handleWebPickupSettings(ActionEvent event){
		DesktopApp.showMainCenter(DesktopApp.settingsWebPickupFxml, null);
	}
	
	@FXML private void handleSettingsClicked(MouseEvent event){
		setSelected(null);
	}
	
	@FXML private void handleUpgradeClicked(ActionEvent event){
		// Clears the highlight before DesktopApp.openPlans runs.
		setSelected(null);
		DesktopApp.openPlans();
	}
	
	/**
	 * Queued on the FX thread. The badge shows the pending connection count, for example 3 pending
	 * gives 3, and is blanked rather than showing 0 when none are pending; lookup failures leave
	 * the old text.
	 */
	public void updatePendingContactsLabel(){
    	Platform.runLater(
        		  new Runnable() {					
        			  @Override
        			  public void run() {
        				  try{
        					  int count = DesktopApp.getInstance().getService().getContactsService().getPendingConnections().size();
        					  if(count > 0){
        						  requestCountLabel.setText(Integer.toString(count));
        					  } else{
        						  requestCountLabel.setText("");
        					  }
        				  } catch(Exception e){

        				  }
        			  }
        		  });
	}
	
	
	@FXML private void handleTransfersClicked(MouseEvent event){
		updateXfersCountLabel();
		setSelected(transfersContainer);
		DesktopApp.showMainCenter(DesktopApp.transfersFxml, null);
	}
	
	private void updateXfersCountLabel(){
		Platform.runLater(
        		  new Runnable() {					
        			  @Override
        			  public void run() {
        				  try{
        					  // Same badge rule as updatePendingContactsLabel: 2 transfers in
        					  // progress give 2, zero gives an empty label.
        					  int xfers = DesktopApp.getInstance().getService().getFileTransferService().getXfersInProgress();
        					  if(xfers > 0){
        						  transfersCountLabel.setText(xfers + "");
        					  } else{
        						  transfersCountLabel.setText("");
        					  }
        				  } catch(Exception e){

        				  }
        			  }
        		  });
	}
	
	public void updateSpaceCountLabels() { 
		Platform.runLater(
        		  new Runnable() {					
        			  @Override
        			  public void run() {
        				  try{
        					  // Counts unread items across the space types
        					  // DesktopApp.receivedSpaceTypes returns; a zero count clears the
        					  // inbox badge.
        					  int count = DesktopApp.getInstance().getService().getSpaceService().getUnreadCount(DesktopApp.receivedSpaceTypes());
        					  if(count > 0){
        						  inboxCountLabel.setText(Integer.toString(count));
        					  } else{
        						  inboxCountLabel.setText("");
        					  }
        				  } catch(Exception e){

        				  }
        			  }
        		  });
	}
}
