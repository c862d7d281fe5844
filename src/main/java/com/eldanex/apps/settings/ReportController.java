/*
 * Backs the report settings screen. initialize loads the enabled flag, report folder and poll time
 * from the report service, each read in its own try so a failure leaves that control empty. A
 * chosen folder is applied to the service at once. The enabled flag and frequency are stored only
 * when save calls saveAll.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IReport;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;

import resources.RB;

public class ReportController implements Initializable 
{
	public IService service;
    IPreferencesService preferenceService;
    @FXML private HeaderController headerController;
    /**
     * One chooser is reused for every folder selection on this screen.
     */
    final DirectoryChooser directorychooser = new DirectoryChooser();
    @FXML private ComboBox<String> frequencyCombobox;
    @FXML private CheckBox enableCheckBox;
    /**
     * Set only after isEnabled returned. This lets saveAll tell a box that is unchecked because
     * loading failed apart from one the user actually cleared.
     */
    private boolean enabledLoaded;
    @FXML private TextField folderTextField;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        headerController.setHeader(RB.getString("reportset.label.head"));
        headerController.setHelpPage("reports-help/viewing-reports/");
        service = DesktopApp.getService();
        preferenceService = service.getPreferencesService();
        frequencyCombobox.getItems().addAll(IReport.frequencyVals);
        // Not editable, so the value comes only from IReport.frequencyVals or the loaded poll
        // time, which saveAll parses back as an integer.
        frequencyCombobox.setEditable(false);
        
        try
        {
        	enableCheckBox.setSelected(DesktopApp.getInstance().getService().getReportService().isEnabled());    	
        	enabledLoaded = true;
        }
        catch(Exception e)
        {
        	
        }
        
        
		try
		{
			folderTextField.setText(DesktopApp.getInstance().getService().getReportService().getReportFolder().getAbsolutePath());
		}
		catch(Exception e)
		{
			
		}
		try
		{
			frequencyCombobox.setValue(Integer.toString(DesktopApp.getInstance().getService().getReportService().getPollTime()));
		}
		catch(Exception e)
		{
			
		}
    }
    
    @FXML
    private void handleSelectDownloadFolderClicked(MouseEvent event)
    {
    	// With the primary stage as owner, showDialog blocks until the dialog is closed.
    	File downloadFolder = directorychooser.showDialog(DesktopApp.getPrimaryStage());
    	// dialog was cancelled
    	if (downloadFolder == null)
    		return;
        try
        {
        	// The service is updated before the text field. If setReportFolder throws, the field
        	// keeps showing the previous folder.
        	DesktopApp.getInstance().getService().getReportService().setReportFolder(downloadFolder);
            folderTextField.setText(downloadFolder.getAbsolutePath());
        }
        catch (Exception e)
        {
            DesktopApp.showError(RB.getString("report.error.pre") + e.getMessage());
        }

    }
    
    @FXML
    private void handleSaveButtonClicked(MouseEvent event)
    {
        try
        {
            // The saved popup appears only if both writes in saveAll finished without an
            // exception.
            saveAll();
            DesktopApp.showPopup(RB.getString("report.popup.saved"));
        }
        catch (Exception e)
        {
            DesktopApp.showError(RB.getString("report.error.save") + e.getMessage());
        }
    }
    
    /**
     * The enabled flag is written first, but an unchecked box only if the flag was loaded. If the
     * frequency is empty or does not parse, that flag is already stored when the exception reaches
     * the caller.
     */
    private void saveAll() throws Exception 
    {
    	// If loading failed and the box is unchecked, no write happens. If the user checks the
    	// box, setEnabled(true) is written regardless of loading.
    	if (enabledLoaded || enableCheckBox.isSelected())
    		DesktopApp.getInstance().getService().getReportService().setEnabled(enableCheckBox.isSelected());
    	DesktopApp.getInstance().getService().getReportService().setPollTime(Integer.parseInt(frequencyCombobox.getValue()));
    }
}
