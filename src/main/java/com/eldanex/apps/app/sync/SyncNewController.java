/*
 * Drives the form that creates a sync rule from a folder, a device list and a set of sync options,
 * and also serves as the form for editing one. With no action handler set, the add button builds
 * the rule itself through the sync service and cancel goes to the inbox. Once a handler is set,
 * both buttons only raise ADDED or REMOVED to it. setOptions and getOptions translate between the
 * option map and the controls of the embedded options view, and setEditOnly or setReadOnly lock
 * those controls for existing rules.
 */
package com.eldanex.apps.app.sync;

import com.eldanex.apps.app.contacts.ContactsSelectionController;
import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.DirectoryChooser;

import resources.RB;

/**
 * FXML Controller class
 */
public class SyncNewController implements Initializable {

    /**
     * Service facade taken from DesktopApp in initialize; it is null until initialize has run.
     */
    public IService service;
    List<Map<String,String>> devices= null;
    String searchText=null;
    
    final DirectoryChooser directoryChooser = new DirectoryChooser();
    File folderselected;
    @FXML public HeaderController headerController;
    @FXML public ContactsSelectionController contactsSelectionController;
    /**
     * Devices for the rule. initialize hands this list to the contact selector and setMembers
     * replaces it, so the selector and rule creation both use whichever list was passed last.
     */
    List<Map<String,String>> selectedDevices = new ArrayList<Map<String,String>>();
    /**
     * When this is non-null, the add and cancel buttons delegate to it instead of acting here.
     */
    private ICallback actionHandler;
    @FXML public SyncOptionsViewController syncOptionsViewController;
	@FXML private TextField subjectTextField;
	@FXML private TextField folderPathTextField;
	@FXML private ImageView folderButton;
	@FXML private ImageView addButton;
	@FXML public ImageView closeButton;
	@FXML public ToolBar toolbar;
	
	
	

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	headerController.setHeader(RB.getString("syncnew.head.label"));
    	headerController.setHelpPage("sync-help/syncing-a-folder-between-devices/");
        service = DesktopApp.getService();
        // Shares the initially empty device list with the selector; handleAddButtonClicked later
        // sends selectedDevices as the rule's devices.
        contactsSelectionController.onCreate(selectedDevices);
		// The delete-propagation box stays usable only while two-way sync is ticked. The listener
		// is attached before setViewSate, so a restored true value fires it and enables the box.
		syncOptionsViewController.optionTwoWaySyncCheckBox.selectedProperty()
        .addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue,
                Boolean newValue) -> {
                if(newValue){
                	syncOptionsViewController.optionRemoveDeletedFilesCheckBox.setDisable(false);
                }
                else {
                	syncOptionsViewController.optionRemoveDeletedFilesCheckBox.setDisable(true);
                }
});
		syncOptionsViewController.setViewSate();
		folderPathTextField.setUserData(this);
    }    
    
    public void cancelSelectedFolder() {
    	folderPathTextField.setText("");
    }
 
	@SuppressWarnings("exports") @FXML
    public void handleFolderButtonClicked(){
    	folderselected = directoryChooser.showDialog(DesktopApp.getPrimaryStage());
    	// the dialog returns null when it is cancelled
    	if (folderselected != null)
			folderPathTextField.setText(folderselected.getAbsolutePath());
    }
    
	@FXML
	public void handleCancelButtonClicked(){
    	// In standalone use cancel falls back to the inbox. In edit use REMOVED is sent, and
    	// SyncEditController ignores that event.
    	if (actionHandler==null){
    		DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
		}
		else
		{
			actionHandler.handleEvent(ViewEventType.REMOVED, this);
		}
	}

	@FXML
	public void handleAddButtonClicked() {
		// Add the sync rule here or let the action handler add it.
		if (actionHandler==null){
			// standalone add. Do the adding.
			String owner = service.getUserService().getSelfID();
			String subject = subjectTextField.getText();
			try{
				Map<String, String> options = getOptions();
				boolean isTwoWay;
				// Any value other than missing, empty or "false" in any letter case counts as
				// two-way. getOptions always writes "true" or "false", so in practice this mirrors
				// the checkbox.
				if (options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY ) == null ||
					options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY ).isEmpty() || 
					options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY ).equalsIgnoreCase("false"))
					isTwoWay = false;
				else
					isTwoWay = true;
				String destinationFolder;
				boolean hasDestination;
				// The assignment inside the condition both captures the destination and tests it;
				// an empty string counts as no destination.
				if ((destinationFolder = options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER)) != null &&
					!destinationFolder.isEmpty()){
					hasDestination = true;
				}
				else
				{
					hasDestination = false;
				}
				// Rejects a destination on a two-way rule unless this instance is the private
				// cloud server. The thrown message ends up in the generic failure dialog below.
				if (hasDestination && !service.getPrivateCloudService().isServer() && isTwoWay)
				{
					throw new Exception ("Setting destination for two way sync rule not allowed");
				}
				
				// addRule receives the live selectedDevices list and the freshly built options. On
				// success the view switches to the outbox before the confirmation popup appears.
				service.getSyncService().addRule(owner, subject, selectedDevices, options);
				service.getSyncService().getSyncSpaceId(options.get("UID"),
								subject);				
				DesktopApp.showMainCenter(DesktopApp.getInstance().outboxView(), "");
				DesktopApp.showPopup(RB.getString("syncnew.success.added"));
			} catch (Exception e) {
				// Failures are told apart only by their message text: a corrupted-database
				// message, a message that mentions Subject, and everything else, which shows the
				// raw message after the failure prefix.
				if (e.getMessage() != null && e.getMessage().contains("File corrupted")){
					Boolean delete = DesktopApp.confirm("Sorry, the database has been corrupted! \n\nPlease delete the database file \"eldanex5.h2\" file that will open in a window after you click OK \n\nFilvane will close now, You can open it again after you delete the file.");
					// Declining the confirmation just returns and leaves the form as it is.
					if (!delete)
					{
						return;
					}
					else
					{
						try {
							String downloadDir= DesktopApp.getService().getDownloadService().getDownloadDir().getAbsolutePath();
							// Drops the last four characters of the download directory's absolute
							// path, then appends a fixed subfolder and the local user ID. For
							// example, with a 20-character path the first 16 characters are kept.
							downloadDir = downloadDir.substring(0, downloadDir.length() - 4 );
							String eldanexDir = downloadDir + "System\\Binfer\\" + DesktopApp.getService().getUserService().getSelfID();
							File df = new File(eldanexDir);
							// The folder is opened before persistence is closed and the process
							// exits with status 1. Any failure along the way shows a generic error
							// instead, and the app stays open.
							DesktopApp.openBrowser(df.toURI());			
							DesktopApp.getService().getPersistenceService().close();
							System.exit(1);
						} catch (Exception ignored) {
							DesktopApp.showError("Unable to find database \n\nContact Filvane Support");
						}							
					}
					
					
				}
				else if (e.getMessage() != null && e.getMessage().contains("Subject")) {
					DesktopApp.showError(RB.getString("syncnew.error.failed")+" invalid name given for the sync rule");
				} else {
					DesktopApp.showError(RB.getString("syncnew.error.failed")+e.getMessage());
				}
				return;
			 }
		}
		else {
			actionHandler.handleEvent(ViewEventType.ADDED, this);
		}
	}
	
	@FXML
	private void textTyped(ActionEvent event) {
	}

	/**
	 * Set by the edit controller; leaving it null keeps the standalone add behaviour.
	 */
	public void setActionHandler(ICallback actionHandler) {
		this.actionHandler = actionHandler;
	}

	/**
	 * Locks the subject, the folder, the destination and both sync checkboxes, and swaps the add
	 * icon for a save icon. Devices, the manual flag, minimum age and the exclude pattern stay
	 * editable.
	 */
	public void setEditOnly(){
		subjectTextField.setEditable(false);
		folderPathTextField.setEditable(false);
    	syncOptionsViewController.optionDestinationFolderTextField.setEditable(false);
    	syncOptionsViewController.optionRemoveDeletedFilesCheckBox.setDisable(true);
    	syncOptionsViewController.optionTwoWaySyncCheckBox.setDisable(true);
		addButton.setImage(new Image("/resources/icons/ic_save_black_24dp.png"));
        folderButton.setDisable(true);	
        folderButton.setVisible(false);
    	
	}

	public void setReadOnly(){
		// Starts from the edit lock, then hides the save button and locks the device selector and
		// the remaining options. It also clears the handler, so a later cancel takes the
		// standalone path.
		setEditOnly();
    	addButton.setDisable(true);
        addButton.setVisible(false);
        contactsSelectionController.setReadOnly();
    	syncOptionsViewController.optionManualCheckBox.setDisable(true);
    	syncOptionsViewController.optionMinimumAgeTextField.setDisable(true);
    	syncOptionsViewController.optionExcludePatternTextField.setDisable(true);
    	actionHandler = null;
	}

	public void setSubject(String subject) {
    	subjectTextField.setText(subject);
	}

	public void setFolder(String folder) {
    	folderPathTextField.setText(folder);
	}

	public void setMembers(List<Map<String, String>> members) {
		// Replaces the list rather than copying into it, and re-creates the selector with the new
		// list so both refer to the same object.
		selectedDevices = members;
        contactsSelectionController.onCreate(selectedDevices);
	}

	public void setOptions(Map<String, String> getOptionsFromRule) {
    	folderPathTextField.setText(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
		// Each optional key touches its control only when present, so an absent key keeps whatever
		// setViewSate or the FXML gave that control.
		try {if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER) != null){
    			syncOptionsViewController.optionDestinationFolderTextField.setText(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));
    		}} catch (Exception e) {}
    	try {if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE) != null){
    		syncOptionsViewController.optionExcludePatternTextField.setText(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE));
    		}} catch (Exception e) {}
    	try {if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_MANUAL) != null){
    			syncOptionsViewController.optionManualCheckBox.setSelected(Boolean.parseBoolean(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_MANUAL)));
    		}} catch (Exception e) {}
    	// Defaults to 1. Non-numeric text keeps 1, and a value of 0 or below leaves the field
    	// unchanged. For example, "5" shows 5, "abc" shows 1, and "0" keeps the previous text.
    	int minimumAge = 1;
    	try {if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_FILEAGE) != null){
    			minimumAge = Integer.parseInt(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
    		}} catch (Exception e) {}
    	if (minimumAge>0)
    		syncOptionsViewController.optionMinimumAgeTextField.setText(Integer.toString(minimumAge));
    	try{if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES) != null){
    			// parseBoolean gives true only for "true" in any letter case, so any other stored
    			// text unticks the box.
    			syncOptionsViewController.optionRemoveDeletedFilesCheckBox.setSelected(Boolean.parseBoolean(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES)));
    		}} catch (Exception e) {}
    	try{if (getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null){
			syncOptionsViewController.optionTwoWaySyncCheckBox.setSelected(Boolean.parseBoolean(getOptionsFromRule.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY)));
    		}} catch (Exception e) {}
    	return;
	}

	public Map<String, String> getOptions() {
		// Builds a fresh map on each call. The source folder and the four flags go in first, the
		// flags as "true" or "false". Destination, exclude pattern and minimum age follow as raw
		// field text, so minimum age is passed as typed even when it is not numeric.
		Map<String,String> options = new HashMap<String,String>();
		options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, folderPathTextField.getText());
		options.put(ISpace.SPACE_OPTION_SYNC_MANUAL, Boolean.toString(syncOptionsViewController.optionManualCheckBox.isSelected()));
		options.put(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY, Boolean.toString(syncOptionsViewController.optionTwoWaySyncCheckBox.isSelected()));
		options.put(ISpace.SPACE_OPTION_SYNC_SYNCDELETES, Boolean.toString(syncOptionsViewController.optionRemoveDeletedFilesCheckBox.isSelected()));
		options.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(syncOptionsViewController.optionPreserveTimestampCheckBox.isSelected()));
		try {options.put(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER, syncOptionsViewController.optionDestinationFolderTextField.getText());} catch (Exception e) {}
		try {options.put(ISpace.SPACE_OPTION_SYNC_EXCLUDE, syncOptionsViewController.optionExcludePatternTextField.getText());} catch (Exception e) {}
		try {options.put(ISpace.SPACE_OPTION_SYNC_FILEAGE, syncOptionsViewController.optionMinimumAgeTextField.getText());} catch (Exception e) {}
    	return options;
	}
    
}
