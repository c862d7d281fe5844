/*
 * Drives a JavaFX view of file-transfer logs. initialize binds the table columns to ReportModel
 * properties, sets a default one-week range and direction, and fills the contact combo. Every
 * filter handler calls refresh(), which runs _refresh on a new thread. _refresh copies the control
 * values into the query fields, asks the files service for logs, and hands the rows to
 * updateTable, which rebuilds the table on the FX thread. The query fields are shared with the
 * save handler and with prev/next paging, so those act on the filters and paged result of the last
 * refresh.
 */
package com.eldanex.apps.app.reports;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.desktop.FilterSettings;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

public class ReportsController implements Initializable {
	/**
	 * Paged result of the most recent space-scoped query, or null until one has run. A query
	 * without a space doesn't replace it.
	 */
	private IPagedResult pr;
	
	private ObservableList<ReportModel> data = FXCollections.observableArrayList();
	/**
	 * Set before the task starts and cleared in its finally block. A refresh requested while one
	 * is running is dropped, not queued.
	 */
	private AtomicBoolean isRefreshing = new AtomicBoolean(false);

	/**
	 * Devices behind the combo entries, one per user in combo order, with no entry for "Any".
	 */
	private List<Map<String, String>> allDevices = new LinkedList<Map<String, String>>();
	
    private Map<String, String> space;
    
    /**
     * True when combo index 0 is the "Any" entry, so combo indexes sit one ahead of allDevices.
     */
    private boolean displayAny;
    
    /**
     * Cleared by the remove*DateFilter methods. When a flag is false, _refresh leaves that bound
     * at its last value.
     */
    private boolean afterDateEnabled = true;
    private boolean beforeDateEnabled = true;
    
    private ObservableList<String> contactsComboBoxList;
    
    private FilterSettings reportsFilter;

    @FXML
    private ImageView prevButton;
    
    @FXML
    private ImageView nextButton;
    
    @FXML
    MenuButton saveButton;
    
    @FXML
    public BorderPane reportsBorderPane;
    
    @FXML
    private ComboBox<String> contactCombo;
    
    @FXML
    private DatePicker afterDatePicker;
    
    @FXML
    private DatePicker beforeDatePicker;
    
    @FXML
    private TableColumn<ReportModel, String> subjectColumn;
    
    @FXML
    private TableColumn<ReportModel, String> contactColumn;
    
    @FXML
    private TableColumn<ReportModel, String> fileColumn;
    
    @FXML
    private TableColumn<ReportModel, String> dateColumn;
    
    @FXML
    private TableColumn<ReportModel, String> ipColumn;
    
    @FXML
    private TableColumn<ReportModel, String> speedColumn;
    
    @FXML
    private ComboBox<String> typeCombo;
    
    @FXML
    private TableView<ReportModel> table;

    @FXML
    private ToolBar toolbar;
    
    @FXML
    private Label afterDateLabel;
    
    @FXML
    private Label beforeDateLabel;
    
    
    
    /**
     * Query parameters used to load the transfer logs.
     */
    byte transferStatus;
    /**
     * "%" is passed to the service as the wildcard for any user.
     */
    String userid = "%"; // any
    
    String deviceid = null;
    Date before_date = null;
    Date after_date = null;
    
    String spaceid = "";
    /**
     * Fallback space id used when the space map gives none. It is also filled in by the first
     * save.
     */
    private String reportSpaceId = "";
    
    /**
     * When set, it replaces the built-in HTML/CSV saving.
     */
    private ICallback saveReportsCallback = null;
    
	/**
	 * Prepare to display.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		// PropertyValueFactory finds each property by name through reflection on ReportModel. "IP"
		// resolves to getIP, so renaming a getter leaves that column's cells empty.
		subjectColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("subject"));
		contactColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("device"));
		fileColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("file"));
 		dateColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("date"));
		ipColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("IP"));
		speedColumn.setCellValueFactory(new PropertyValueFactory<ReportModel, String>("speed"));
 		
		
		// Only year, month and day reach the picker, so the time fields set here don't change the
		// date shown.
		Calendar toDate = Calendar.getInstance();
		toDate.set(Calendar.HOUR_OF_DAY, 23);
		toDate.set(Calendar.MINUTE, 59);
		toDate.set(Calendar.SECOND, 0);
		beforeDatePicker.setValue(LocalDate.of(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH) + 1, toDate.get(Calendar.DAY_OF_MONTH)));
		
		Calendar fromDate = Calendar.getInstance();
		fromDate.set(Calendar.HOUR, 23);
		fromDate.set(Calendar.MINUTE, 59);
		fromDate.set(Calendar.SECOND, 0);
		// Moves the default lower bound back one week from today.
		fromDate.add(Calendar.WEEK_OF_MONTH,  -1);
		
		afterDatePicker.setValue(LocalDate.of(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH) + 1, fromDate.get(Calendar.DAY_OF_MONTH)));
		
		ObservableList<String> options = 
				FXCollections.observableArrayList("Received", "Sent");
		typeCombo.setItems(options);
		typeCombo.setValue("Received"); // default filter to be used when starting desktop app.

        // This is the combo's own item list, so adding to it updates the combo directly.
        contactsComboBoxList = contactCombo.getItems();
		setDevicesComboBox(DesktopApp.getInstance().getService().getContactsService().getDevices(true), true);
		table.setItems(data);
		
		// on row double click 
		table.setRowFactory(tv -> {
			TableRow<ReportModel> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if ((event.getClickCount() == 2) && (!row.isEmpty())) {
					ReportModel rowData = row.getItem();
					try {
						Map<String, String> xfer = DesktopApp.getService().getFilesService().getFile(space.get(ISpace.SPACEID), rowData.getItem().get(IFile.FILEID));
						DesktopApp.openBrowser(new File(xfer.get(IFile.URI)).toURI());
					} catch (Exception ignore) {
					}
				}
			});
			return row;
		});

		saveButton.setGraphic(new ImageView("/resources/icons/ic_save_black_24dp.png"));
	}

	
	/**
	 * Applies preset filter settings and then reruns the query. Controls removed here are never
	 * re-added by this class.
	 */
	public void refresh(FilterSettings params) {
		// update reports display to given params
		reportsFilter = params;

		typeCombo.setValue(params.getDirection());
		if (!params.isEnabled()) {
			toolbar.getItems().remove(typeCombo);
		}
		
        // The preview flag decides whether an "Any" entry leads the contact list.
        setDevicesComboBox(reportsFilter.getRules(), 
        		reportsFilter.isShowPreview());
        if (!params.isIncludeAttachments()) {
       		toolbar.getItems().remove(contactCombo);
        }
        
		refresh();
	}

	public void refresh() {
		if (isRefreshing.get()) 
			return;
		
		isRefreshing.set(true);
		DesktopApp.showWaitCursor();
		// The query runs off the FX thread. Errors are only printed, and the finally block lets
		// the next refresh start.
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					_refresh();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					isRefreshing.set(false);
					DesktopApp.showDefaultCursor();
				}
				return null;
			}
		};
		Thread t = new Thread(task);
		t.start();
	}
	

	private void _refresh() {
    	// Posted before the query so the old rows disappear while the new ones load.
    	Platform.runLater(data::clear);
    	
    	transferStatus = getTransferStatus();
		
		String sender = (String) contactCombo.getValue();
		// A hidden combo or "Any" means no filter, so both ids become the "%" wildcard.
		if (!contactCombo.isVisible() ||
				sender.equalsIgnoreCase("Any")) {
			userid = "%";
			deviceid = "%";
		} else {
			int i = contactCombo.getSelectionModel().getSelectedIndex();
						
			// the "Any" entry has no matching device
			if (displayAny){
				// Example: with "Any" listed first, combo index 2 maps to allDevices index 1.
				i = i - 1;
			}
			
			Map<String, String> user = allDevices.get(i);
			userid = user.get(IUser.USERID);
			deviceid = user.get(IUser.DEVICEID);
		}
		
		// The upper bound is 23:59:59.999 and the lower bound is 00:00:00.000, so both picked days
		// are included in full. Picking the same day for both covers that whole day.
		if (beforeDateEnabled) {
			Calendar toDate = Calendar.getInstance();
			LocalDate value = beforeDatePicker.getValue();
			toDate.set(Calendar.YEAR, value.getYear());
			toDate.set(Calendar.MONTH, (value.getMonthValue() - 1));
			toDate.set(Calendar.DAY_OF_MONTH, value.getDayOfMonth());
			toDate.set(Calendar.HOUR_OF_DAY, 23);
			toDate.set(Calendar.MINUTE, 59);
			toDate.set(Calendar.SECOND, 59);
			toDate.set(Calendar.MILLISECOND, 999);
			before_date = toDate.getTime();
		}
		if (afterDateEnabled) {
			LocalDate value = afterDatePicker.getValue();
			Calendar fromDate = Calendar.getInstance();
			fromDate.set(Calendar.YEAR,  value.getYear());
			fromDate.set(Calendar.MONTH, (value.getMonthValue() - 1));
			fromDate.set(Calendar.DAY_OF_MONTH,  value.getDayOfMonth());
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MINUTE, 0);
			fromDate.set(Calendar.SECOND, 0);
			fromDate.set(Calendar.MILLISECOND, 0);
			after_date = fromDate.getTime();
		}
		
		// With no space map the exception is swallowed and spaceid keeps its previous value.
		try {
			spaceid = space.get(ISpace.SPACEID);
		} catch (Exception ignore) {
		}

		if (spaceid == null || spaceid.isEmpty()) 
			spaceid = reportSpaceId;
			
		
		// Without a space id, the flat query uses neither device id nor paging. With one, the
		// query is paged 20 rows at a time, sorted by creation time, and the first page is read
		// now.
		List<Map<String, String>> xfers = new ArrayList<Map<String, String>>();
		try {
			if (spaceid == null || spaceid.isEmpty()) {
				xfers = DesktopApp.getService().getFilesService().getXferLogs(transferStatus, userid, after_date, before_date);
			} else {
				pr = DesktopApp.getService().getFilesService().getXferLogs(spaceid, userid, 
						deviceid, after_date, before_date, transferStatus, IUser.CREATED, false, 20);
				xfers = pr.next();
			}
		} catch (Exception e) {
			// The error is shown only if a paged result with rows exists. Otherwise the failure is
			// treated as an empty result, and the table is cleared.
			if ((pr == null) || (pr.getTotal()  <= 0)) {
				// no results
			} else {
				DesktopApp.showError(e.getMessage());
			}
		}
		
		updateTable(xfers);
	}
	
	private void updateTable(List<Map<String, String>> allXfers) {
		// The table's rows change on the FX thread only; _refresh calls this on the refresh thread.
		Platform.runLater(() -> {
			data.clear();
			for(Map<String, String> item : allXfers) {
				ReportModel model = new ReportModel(item);
				data.add(model);
			}
		});
    }

    
	/**
	 * Sets device data for the combo box; one entry per user.
	 * @param devices
	 * @param displayAny whether an "Any" entry is listed first
	 */
	public void setDevicesComboBox(List<Map<String, String>> devices, boolean displayAny) {
		// An empty list hides the combo and removes it from the toolbar, leaving allDevices and
		// displayAny as they were. _refresh then sees a hidden combo and uses wildcards.
		if ((devices == null) || (devices.isEmpty())) {
			contactCombo.setVisible(false);
			toolbar.getItems().remove(contactCombo);
			return;
		}
		// cache
		this.displayAny = displayAny;
		allDevices.clear();
		
		try {
			contactCombo.getItems().clear();
			contactsComboBoxList.clear();

			// Only a user's first device is listed. The id is recorded before the lookups, so if a
			// lookup throws, that user is dropped from both lists and the indexes stay aligned.
			Set<String> names = new HashSet<String>();
			if (displayAny)
				contactsComboBoxList.add("Any");

			for (Map<String, String> friend : devices) {
				try {
					String userid = friend.get(IUser.USERID);
					if (names.contains(userid)) continue;

					names.add(userid);
					String extra = "";
					String context = DesktopApp.getInstance().getService().
							getContactsService().
							getDeviceProperty(friend.get(IUser.USERID),
									friend.get(IUser.DEVICEID),
									IUser.SYS_UNAME);

					// A property that is absent, empty or the text "null" adds no suffix.
					// Otherwise the entry reads "<full name> (<property>)".
					if (context != null && 
							!context.equalsIgnoreCase("null") && !context.isEmpty()) {
						extra = " (" + context + ")";
					}

					contactsComboBoxList.add(DesktopApp.getInstance().getService().getContactsService().
							getFullName(friend.get(IUser.USERID)) + extra);

					allDevices.add(friend);
				} catch (Exception ignore) {}
			}
			try {
				// Selects "Any" when it is listed, or otherwise the first user.
				contactCombo.setValue(contactsComboBoxList.get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each handler reruns the full query with the current control values. Events that arrive
	 * during a running refresh are ignored.
	 */
	@FXML
    private void handleActionComboClicked(ActionEvent event) {
		refresh();
    }
	
	@FXML
    private void handleContactComboClicked(ActionEvent event) {
		refresh();
    }
	
	private void handleAfterCheckboxClicked(ActionEvent event) {
		refresh();
    }
	
	@FXML
    private void handleAfterDatePickerClicked(ActionEvent event) {
		refresh();
    }
	
	private void handleBeforeCheckboxClicked(ActionEvent event) {
		refresh();
	}
	
	@FXML
    private void handleBeforeDatePickerClicked(ActionEvent event) {
		refresh();
    }
	
	private void handleSaveButtonClicked(MouseEvent event) {
		refresh();
	}
	
	@FXML
    private void handleSearchButtonClicked(MouseEvent event) {
		refresh();
	}

	/**
	 * Without a space, queries fall back to reportSpaceId, and the row double-click does nothing.
	 */
	public void setSpace(Map<String, String> space) {
		this.space = space;
	}

	/**
	 * after_date keeps whatever value the last refresh gave it. If this runs before any refresh,
	 * it stays null.
	 */
	public void removeAfterDateFilter() {
		afterDateEnabled = false;
		toolbar.getItems().remove(afterDateLabel);
		toolbar.getItems().remove(afterDatePicker);
	}
	
	public void removeBeforeDateFilter() {
		beforeDateEnabled = false;
		toolbar.getItems().remove(beforeDateLabel);
		toolbar.getItems().remove(beforeDatePicker);
	}
	
	public void removeSubjectColumn() {
		table.getColumns().remove(subjectColumn);
	}
	
	/**
	 * Pages through the result of the last space-scoped query, even if the filters have changed
	 * since. Without one, the exception is swallowed.
	 */
	@FXML
	private void handlePrevButtonClicked(MouseEvent e) {
		try {
			updateTable(pr.previous());
		} catch (Exception ignore) {
		}
	}

	@FXML
	private void handleNextButtonClicked(MouseEvent e) {
		try {
			updateTable(pr.next());
		} catch (Exception ignore) {
		}
	}

	/**
	 * Returns transfer status based on what type of reports to run.
	 */
	private byte getTransferStatus() {
		byte type;
		// Any value other than "Sent" selects received transfers.
		switch(typeCombo.getValue()) {
		case "Received":
			type = IFile.FILE_STATUS_RECEIVED;
			break;
		case "Sent":
			type = IFile.FILE_STATUS_SENT;
			break;
		default:
			type = IFile.FILE_STATUS_RECEIVED;
		}
		return type;
	}
	
	/**
	 * Remove type filter from Global Reports.
	 */
	@Deprecated
	public void removeTypeFilter() {
		toolbar.getItems().remove(typeCombo);
	}
	
	/**
	 * Set type filter for Global Reports.
	 */
	@Deprecated
	public void setFilterSent() {
		typeCombo.setValue("Sent");
	}
		
	/**
	 * Set type filter for Global Reports.
	 */
	@Deprecated
	public void setFilterReceived() {
		typeCombo.setValue("Received");
	}

	/**
	 * Sets the space id used when no space is set.
	 */
	public void setReportSpaceId(String id) {
		this.reportSpaceId = id;
	}

	/**
	 * Saves reports using given callback;
	 * @param callback
	 */
	public void setPortableReportsCallback(ICallback callback) {
		this.saveReportsCallback = callback;
	}

	/**
	 * Each call adds a menu item. Its text ("HTML" or "CSV") picks the format in
	 * handleSaveClicked.
	 */
	public void addSaveReportsOption(String menuText) {
		MenuItem s = new MenuItem(menuText);
		s.setOnAction(( ActionEvent event) -> {
			handleSaveClicked(event);
		});
		saveButton.getItems().add(s);
	}
	
	@FXML
	private void handleSaveClicked(final ActionEvent action) {
		try {
			// The copied id stays in reportSpaceId, so later refreshes fall back to it.
			if (reportSpaceId.isEmpty())
				reportSpaceId = spaceid;
			
			MenuItem mi = (MenuItem) MenuItem.class.cast(action.getSource());
			DirectoryChooser directoryChooser = new DirectoryChooser();
			// The result is null when the dialog is cancelled, and it is passed on as is.
			File selectedDirectory = directoryChooser.showDialog(DesktopApp.getPrimaryStage());


			File reportLocation = null;
			
			// The callback gets the item's text and the folder, and no built-in save runs.
			if (saveReportsCallback != null) {
				saveReportsCallback.handleEvent(mi.getText(), selectedDirectory);
				return;
			}
			// The save reuses the status, user and dates from the last refresh rather than the
			// current controls, and no device id is passed. Text matching neither format leaves
			// reportLocation null, which ends in the catch and shows an error.
			if (mi.getText().equalsIgnoreCase("HTML"))
				reportLocation = DesktopApp.getService().getReportService().
					saveReportAsHTML(selectedDirectory,  transferStatus, userid, after_date, before_date);
			else if (mi.getText().equalsIgnoreCase("CSV"))
				reportLocation = DesktopApp.getService().getReportService().
					saveReportAsCSV(selectedDirectory,  transferStatus, userid, after_date, before_date);
				
			
			DesktopApp.showPopup("Report saved: " + reportLocation.getAbsolutePath());
			DesktopApp.openBrowser(reportLocation.toURI());
			
		} catch (Exception e) {
			DesktopApp.showError("Failed to save because " + e.getMessage());
		}
	}
}
