/*
 * Holds the sync option controls used by the new, edit and view screens of a sync rule. onCreate
 * copies values from an option map into the controls. The three change handlers store the manual,
 * two-way and sync-deletions choices as view-state preferences, and setViewSate later reads them
 * back to preset a new form. The preferences service is fetched in initialize, so both the
 * handlers and setViewSate depend on initialize having run first.
 */
package com.eldanex.apps.app.sync;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IPreferencesService;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * FXML Controller class
 */
public class SyncOptionsViewController implements Lifecycle, Initializable{

	@FXML public CheckBox optionManualCheckBox;
	@FXML public TextField optionMinimumAgeTextField;
	@FXML public TextField optionExcludePatternTextField;
	@FXML public CheckBox optionTwoWaySyncCheckBox;
	@FXML public CheckBox optionRemoveDeletedFilesCheckBox;
	@FXML public CheckBox optionPreserveTimestampCheckBox;
	@FXML public TextField optionDestinationFolderTextField;
	/**
	 * Last option map passed to onCreate; a null argument keeps the previous map.
	 */
	Map<String,String> options;
	IPreferencesService prefService;
	







	@Override
	public void initialize(URL location, ResourceBundle resources) {
		prefService = DesktopApp.getInstance().getService().getPreferencesService();
	}

	@Override
	public void onCreate(Object data) {
		// If no map has ever been given, each lookup throws inside its try and is skipped, but the
		// minimum age field is still set to 1.
		if (data != null)
    		options = (Map<String,String>) data;
    	try {if ((options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER) != null)){
			optionDestinationFolderTextField.setText(options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));}} catch (Exception e) {};
    	try {if ((options.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP) != null)){
    			// Boolean.valueOf on a string is true only for "true", ignoring case.
    			optionPreserveTimestampCheckBox.setSelected(Boolean.valueOf(options.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP)));}} catch (Exception ignored) {};
    	try {if ((options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE) != null)){
			optionExcludePatternTextField.setText(options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE));}} catch (Exception ignored) {}
    	try {if ((options.get(ISpace.SPACE_OPTION_SYNC_MANUAL) != null)){
			optionManualCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_MANUAL)));}} catch (Exception ignored)  {}
    	// Defaults to 1 and keeps 1 on non-numeric text. Unlike setOptions in the form, a value of
    	// 0 or below is written as given, so "0" shows 0.
    	int minimumAge = 1;
    	try {if ((options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE) != null)){
			minimumAge = Integer.parseInt(options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
			}} catch (Exception e) {}
		optionMinimumAgeTextField.setText(Integer.toString(minimumAge));
    	try{if ((options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES) != null)){
			optionRemoveDeletedFilesCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES)));
			}} catch (Exception ignored) {}
    	try{if ((options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null)){
			optionTwoWaySyncCheckBox.setSelected(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY)));
		}} catch (Exception ignored) {}
    	return;	
	}

	@Override
	public void onDestroy(Object data) {
	}

	@Override
	public void refresh(Object data) {
	}

	@FXML
	public void manualSyncChange(){
		// Stored as a "true" or "false" string under a fixed key. Only the manual, two-way and
		// sync-deletions settings are remembered across forms.
		if (optionManualCheckBox.isSelected())
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_MANUAL_SYNC", Boolean.TRUE.toString());
		else
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_MANUAL_SYNC", Boolean.FALSE.toString());		
	}
	@FXML
	public void twoSyncChange(){
		if (optionTwoWaySyncCheckBox.isSelected())
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_TWO_WAY_SYNC", Boolean.TRUE.toString());
		else
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_TWO_WAY_SYNC", Boolean.FALSE.toString());		
	}
	@FXML
	public void syncDeletionsChange(){
		if (optionRemoveDeletedFilesCheckBox.isSelected())
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_SYNC_DELETIONS", Boolean.TRUE.toString());
		else
			prefService.setPref("VIEW_STATE_NEW_SYNC_OPTIONS_SYNC_DELETIONS", Boolean.FALSE.toString());		
	}

	/**
	 * Reads the three remembered flags, with false as the default, and then ticks the boxes. All
	 * reads happen before any box changes, so a failed read leaves all three boxes as they were.
	 */
	public void setViewSate() {
		try{
			boolean manual = prefService.getBooleanPref("VIEW_STATE_NEW_SYNC_OPTIONS_MANUAL_SYNC", false);
			boolean sync   = prefService.getBooleanPref("VIEW_STATE_NEW_SYNC_OPTIONS_SYNC_DELETIONS", false);
			boolean twoWay = prefService.getBooleanPref("VIEW_STATE_NEW_SYNC_OPTIONS_TWO_WAY_SYNC", false); 
			optionManualCheckBox.setSelected(manual);
			optionRemoveDeletedFilesCheckBox.setSelected(sync);
			optionTwoWaySyncCheckBox.setSelected(twoWay);
		} catch (Exception x){
			
		}
	}	
}
