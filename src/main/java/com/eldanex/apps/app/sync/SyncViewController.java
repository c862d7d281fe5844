/*
 * Shows one sync space for viewing: its owner, modification time, source folder, file count,
 * options, members and a reports panel filtered by direction. onCreate stores the space map, fills
 * the options panel and the members, calls refresh for the rest and then marks the space as read.
 * Buttons start a sync run, open the edit screen for the owner, delete the space, or open the
 * source and destination folders in the system browser.
 */
package com.eldanex.apps.app.sync;

import com.eldanex.apps.app.contacts.MembersController;
import com.eldanex.apps.app.reports.ReportsController;
import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.TimeUtil;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import resources.RB;

/**
 * FXML Controller class
 */
public class SyncViewController implements Lifecycle, Initializable{

	Map<String,String> space;
	/**
	 * Filled by refresh and read by the folder-opening handlers, so those handlers rely on refresh
	 * having run.
	 */
	Map<String,String> spaceOptions;
	@FXML public HeaderController headerController;
	@FXML public ReportsController reportsController;
	@FXML private TextField ownerTextField;
	@FXML private TextField createdTextField;
	@FXML private TextField sourceFolderTextField;
	@FXML private TextField fileCountTextField;
	@FXML public SyncOptionsViewController syncOptionsViewController;
	@FXML private MembersController membersController;


	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Object data) {
		this.space = (Map<String, String>) data;
		this.headerController.setHeaderGreen(space.get(ISpace.SUBJECT));
		// Failures while loading options are ignored so the rest of the view still loads.
		try {
			Map<String,String> spaceOptions = DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
			this.syncOptionsViewController.onCreate(spaceOptions);
			// Locks these option inputs so the panel only displays the stored values.
			this.syncOptionsViewController.optionManualCheckBox.setDisable(true);
			this.syncOptionsViewController.optionMinimumAgeTextField.setDisable(true);
			this.syncOptionsViewController.optionTwoWaySyncCheckBox.setDisable(true);
			this.syncOptionsViewController.optionDestinationFolderTextField.setDisable(true);
			this.syncOptionsViewController.optionExcludePatternTextField.setDisable(true);
		} catch (Exception ignored) {
		}

		try {			
			// Member loading errors are printed and do not stop the view from loading.
			this.membersController.refresh(space);
		} catch (Exception e) {
			 e.printStackTrace();
		}
		refresh(data);
		// Runs only after refresh has returned, so an exception in refresh leaves the space
		// unmarked.
		DesktopApp.getInstance().getService().getSpaceService().setRead(space.get(ISpace.SPACEID), true);				
	}

	@Override
	public void refresh(Object data) {
		this.ownerTextField.setText(DesktopApp.getInstance().getService().getContactsService().getFullName(space.get(ISpace.OWNER)));
		// MODIFIED is parsed as milliseconds since the epoch; for example, "60000" is shown as one
		// minute after the epoch.
		this.createdTextField.setText(TimeUtil.getDayMonthYearTime(new Date(Long.parseLong(this.space.get(ISpace.MODIFIED)))));
		// Reloaded on every refresh, so the folder buttons follow the current options.
		this.spaceOptions = DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
		this.sourceFolderTextField.setText(this.spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
		this.fileCountTextField.setText(Integer.toString(DesktopApp.getInstance().getService().getFilesService().getFilesCount(space.get(ISpace.SPACEID))));
		this.reportsController.setDevicesComboBox(DesktopApp.getInstance().getService().getSpaceService().getMembers(space.get(ISpace.SPACEID)), false);
		this.reportsController.setSpace(this.space);
		// The owner sees the sent filter and other members see the received filter, matching
		// case-insensitively against the local user ID.
		if (space.get(ISpace.OWNER ).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())){
			this.reportsController.setFilterSent();
		}
		else{
			this.reportsController.setFilterReceived();
		}
		this.reportsController.refresh();	
	}

	@Override
	public void onDestroy(Object data) {
	}


	 @FXML
	 private void handleSyncButtonClicked(MouseEvent event) {
		 try{
			 // An "Already in process" error shows the same popup as a started run, and other
			 // failures show nothing.
			 DesktopApp.getInstance().getService().getSyncService().processRule(this.space.get(ISpace.SPACEID), true);
			 DesktopApp.showPopup(RB.getString("syncview.label.sync"));
		 } catch(Exception e){
			 if (e.getMessage() != null && e.getMessage().contains("Already in process"))
				 DesktopApp.showPopup(RB.getString("syncview.label.sync"));
		 }
	 }
	 
	@FXML
	 private void handleEditButtonClicked(MouseEvent event) {
		 // Only the owner reaches the edit screen, which receives this same space map;
		 // SyncEditController's cancel brings that map back here.
		 if (this.space.get(ISpace.OWNER ).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID()))
			 DesktopApp.showMainCenter(DesktopApp.syncEditFxml, this.space);
		 else
			 DesktopApp.showWarning(RB.getString("syncview.warning.edit"));
	 }
	 
	@FXML
	 private void handleDeleteButtonClicked(MouseEvent event) {
		    DesktopApp.deleteSpace2(this.space, DesktopApp.getInstance().inboxView(), true);
	 }
	 
	@FXML
	 private void handleSourceDestinationFolderClicked(MouseEvent event) {
		 DesktopApp.openBrowser(new File(this.spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)).toURI());
	 }	
	@FXML
	 private void handleOpenDestinationFolderClicked(MouseEvent event) {
		 DesktopApp.openBrowser(new File(this.spaceOptions.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER)).toURI());
	 }	


	
}
