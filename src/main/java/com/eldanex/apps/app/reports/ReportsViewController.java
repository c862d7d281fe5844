/*
 * Controller for the reports view: after FXML injects the nested header and reports controllers,
 * initialize sets the header's green title from a resource string and its help page path.
 */
package com.eldanex.apps.app.reports;

import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

import resources.RB;

public class ReportsViewController implements Initializable{
	
	@FXML HeaderController headerController;
	@FXML
	public ReportsController reportsController;
		
	@Override
    public void initialize(URL url, ResourceBundle rb){		
		headerController.setHeaderGreen(RB.getString("report.label.head"));
		headerController.setHelpPage("reports-help/viewing-reports/");
	}
	
}
