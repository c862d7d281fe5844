/*
 * JavaFX controller for a transfer-log report table filtered by direction, contact and an optional
 * date range. initialize sets up the columns, date pickers and combos, and each filter handler
 * calls refresh. refresh runs _refresh on a new thread, and isRefreshing drops requests while one
 * is running. _refresh builds the query from the controls and fetches logs from the files service,
 * scoped to a space when setSpace gave one. updateTable then adds the rows on the FX thread, and
 * the remove and setFilter methods let a host hide or preset filters.
 */
package com.eldanex.apps.app.reports;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

@Deprecated
public class ReportsNoPRController implements Initializable{
		
	/**
	 * Bound to the table in initialize; it is changed only inside Platform.runLater, so the table
	 * sees changes on the FX thread.
	 */
	ObservableList<ReportModel> data = FXCollections.observableArrayList() ;
	AtomicBoolean isRefreshing = new AtomicBoolean(false);
	/**
	 * Parallel to the contact combo entries after any leading "Any", one device per distinct user
	 * id, so a selected combo index maps back to a device here.
	 */
	List<Map<String,String>> allDevices = new LinkedList<Map<String,String>>();
	Map<String,String> space;
	/**
	 * True when entry 0 of the combo is "Any", which shifts every contact's index by one in
	 * _refresh.
	 */
	boolean displayAny;
	boolean afterDateEnabled = true;
	boolean beforeDateEnabled = true;
	
	/**
	 * Set in initialize to the combo's own item list, so the two clears in setDevicesComboBox
	 * empty the same list.
	 */
	ObservableList<String> contactsComboBoxList;
	
	@FXML
	public BorderPane reportsBorderPane;
		
    @FXML private TableColumn<ReportModel,String> subjectColumn;
    @FXML private TableColumn<ReportModel,String> contactColumn;
    @FXML private TableColumn<ReportModel,String> fileColumn;
    @FXML private TableColumn<ReportModel,String> dateColumn;
    @FXML private TableColumn<ReportModel,String> ipColumn;
    @FXML private TableColumn<ReportModel,String> speedColumn;
    
    @FXML private ComboBox<String> contactCombo;
    @FXML private ComboBox<String> typeCombo;
    @FXML private DatePicker afterDatePicker;
    @FXML private DatePicker beforeDatePicker;
    
    @FXML private TableView<ReportModel> table;
    
    @FXML private ToolBar toolbar;
    
    @FXML private Label afterDateLabel;
    @FXML private Label beforeDateLabel;
    
    


	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		try {
			
			subjectColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("subject"));
			contactColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("device"));
			fileColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("file"));    
			dateColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("date"));
			ipColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("IP"));
			speedColumn.setCellValueFactory(new PropertyValueFactory<ReportModel,String>("speed"));
			
			// Only year, month and day reach the picker, so the time fields set here do not change
			// the default.
			final Calendar calBeforeDate = Calendar.getInstance();
			calBeforeDate.set(Calendar.HOUR_OF_DAY, 23);
			calBeforeDate.set(Calendar.MINUTE, 59);
			calBeforeDate.set(Calendar.SECOND, 0);
			// Calendar months are zero-based and LocalDate months are one-based, hence the +1.
			beforeDatePicker.setValue(LocalDate.of(calBeforeDate.get(Calendar.YEAR), calBeforeDate.get(Calendar.MONTH)+1, calBeforeDate.get(Calendar.DATE)));

			// default start of the range is one week back
			Calendar calFromDate = Calendar.getInstance();
			calFromDate.set(Calendar.HOUR_OF_DAY, 23);
			calFromDate.set(Calendar.MINUTE, 59);
			calFromDate.set(Calendar.SECOND, 0);
			// Subtracts seven days, crossing into the previous month or year when needed.
			calFromDate.add(Calendar.WEEK_OF_MONTH, -1);
			afterDatePicker.setValue(LocalDate.of(calFromDate.get(Calendar.YEAR), calFromDate.get(Calendar.MONTH)+1, calFromDate.get(Calendar.DATE)));

		    final ObservableList<String> typeComboBoxList = 
		    		FXCollections.observableArrayList(
		    				"Received",
		    				"Sent"
		    		);
		    
		    typeCombo.setItems(typeComboBoxList);
		    typeCombo.setValue("Received");
						
			contactsComboBoxList = contactCombo.getItems();			
			// Any exception while filling the controls is caught below and only printed, leaving
			// the view partly set up.
			setDevicesComboBox(DesktopApp.getInstance().getService().getContactsService().getDevices(true), true);
			table.setItems(data);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
	}
	
	
	
	/**
	 * With null or no devices the combo is hidden and removed from the toolbar and earlier
	 * allDevices and displayAny stay as they were. _refresh then queries all users because the
	 * combo is not visible.
	 */
	public void setDevicesComboBox(List<Map<String,String>> devices, boolean displayAny){	
		
		
		if(devices==null || devices.isEmpty()){
			contactCombo.setVisible(false);
			toolbar.getItems().remove(contactCombo);
			return;
		}
		
		this.displayAny = displayAny;
		allDevices.clear();
		
		try {
			contactCombo.getItems().clear();
			contactsComboBoxList.clear();
			HashSet<String> userIds = new HashSet<String>();
			if(displayAny){
				contactsComboBoxList.add("Any");
			}
			
			Map<String,String> map;
			// The first device seen for a user id wins and later ones are skipped, so each contact
			// appears once.
			for(int i=0; i < devices.size(); i++){
				map = devices.get(i);
				try{
					String userId = map.get(IUser.USERID);
					if(userIds.contains(userId)){
						continue;
					}else{
						userIds.add(userId);
					}
						
						
					// Both adds sit in one try, so a device whose name lookup throws is skipped
					// entirely and the combo and allDevices stay aligned.
					contactsComboBoxList.add(DesktopApp.getInstance().getService().getContactsService().getFullName(map.get(IUser.USERID)));							
					allDevices.add(map);
				}catch(Exception ex){}					
			}
	
			try{
				// Selects "Any" when it is offered, otherwise the first contact; with an empty
				// list get(0) throws and the error is only printed.
				contactCombo.setValue(contactsComboBoxList.get(0));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		

		
		
	}

	
	/**
	 * The flag is cleared when _refresh returns, but rows are still being added by updateTable's
	 * own thread, so a new refresh can start while rows from the last one are arriving.
	 */
	public void refresh(){
		
		if(isRefreshing.get()){
			return;
		}
		
		isRefreshing.set(true);
		final Task<Void> task = new Task<Void>(){
			
			private Void doRefresh() throws Exception {
				try{
					DesktopApp.showWaitCursor();
					ReportsNoPRController.this._refresh();
				}catch(Exception e){
					
				}finally{
					// Cleared in finally so a failing refresh, whose exception is swallowed above,
					// does not block later refreshes.
					isRefreshing.set(false);
					DesktopApp.showDefaultCursor();
				}
				return null;
			}
			
			@Override
			protected final Void call() throws Exception {
				return this.doRefresh();
			}
		};

		final Thread t = new Thread(task);
		t.start();
	}
	

	private byte getSelectedTransferType(){
		
		// Any combo value other than "Sent" leaves the received status.
		byte type = IFile.FILE_STATUS_RECEIVED;

		switch(typeCombo.getValue().toString()){
		case "Received":
			type = IFile.FILE_STATUS_RECEIVED;
			break;
			
		case "Sent":
			type = IFile.FILE_STATUS_SENT;
			break;
		}
		
		return type;
	}
	
	
	private void _refresh(){
		
		// Posted before updateTable posts any rows, and runLater runs runnables in posting order,
		// so old rows are cleared before new ones are added.
		Platform.runLater(new Runnable(){
			@Override
			public void run(){
				data.clear();
			}
		});
		
			
		final byte transferType = getSelectedTransferType();
	
		String userId;
		
		// Uses "%" as the user id when the combo is hidden or shows "Any".
		if(    (contactCombo.isVisible()==false)
			|| (((String)contactCombo.getValue()).equalsIgnoreCase("Any") == true)
		){
			userId = "%";
		}else{
			
			Map<String,String> device;
			
			int index = contactCombo.getSelectionModel().getSelectedIndex();			
			// Removes the "Any" offset; for example, selecting index 2 with "Any" shown reads
			// allDevices index 1, the second distinct contact.
			if(displayAny){
				index--;
			}
			device = allDevices.get(index);
			userId = device.get(IUser.USERID);
		}

		Date beforeDate = null;
		
		// The bound is the end of the picked day, so picking 5 June gives 5 June 23:59:59.999.
		// A disabled filter passes null.
		if(this.beforeDateEnabled){		
			Calendar calendar = Calendar.getInstance();		
			LocalDate ld = beforeDatePicker.getValue();
			calendar.set(Calendar.YEAR, ld.getYear());
			calendar.set(Calendar.MONTH, ld.getMonthValue()-1);
			calendar.set(Calendar.DATE, ld.getDayOfMonth());	
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			beforeDate = calendar.getTime();
		}
		
		// Start of the picked day at 00:00:00.000, so with both bounds on, the range covers every
		// picked day completely.
		Date afterDate = null;

		if(this.afterDateEnabled){
			
			Calendar calendar;
			LocalDate ld;
			
			ld = afterDatePicker.getValue();		
			calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, ld.getYear());
			calendar.set(Calendar.MONTH, ld.getMonthValue()-1);
			calendar.set(Calendar.DATE, ld.getDayOfMonth());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			afterDate = calendar.getTime();
		}
		
		String spaceId = null;				
		// With no space set, get throws on null and spaceId stays null, which selects the overload
		// without a space id.
		try{
			spaceId = space.get(ISpace.SPACEID);
		}catch(Exception ex){}
		
		try {
			
			if(spaceId==null){			
			updateTable(
					DesktopApp.getService().getFilesService().getXferLogs(
										  transferType
										, userId
										, afterDate
										, beforeDate
							)
				);
			}else{
				updateTable(
						DesktopApp.getService().getFilesService().getXferLogs(
											  spaceId
											, transferType
											, userId
											, afterDate
											, beforeDate
								)
							);
			}
		} catch (Exception ex) {
			// Service failures reach the user only as the exception message.
			DesktopApp.showError(ex.getMessage());
		}
		
	}

	
	/**
	 * Posts one runLater per log entry from a new thread; each ReportModel is built on the FX
	 * thread, and a row that fails to build is printed and skipped.
	 */
	private void updateTable(final List<Map<String, String>> items){
		
		
		Task<Void> t = new Task<Void>(){

			@Override
			protected Void call() throws Exception {
				for(final Map map: items){
					Platform.runLater(new Runnable(){
						@Override
						public void run(){
							try {
								data.add(new ReportModel(map));				
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});					
				}
				return null;
			}
		};
		
		Thread th = new Thread(t);
		th.start();
		
	}
	
	/**
	 * Each filter control's handler simply reruns refresh with the controls' current values.
	 */
	@FXML private void handleActionComboClicked(ActionEvent e){
		refresh();
	}
	
	@FXML private void handleContactComboClicked(ActionEvent e){
		refresh();
	}
	
	private void handleAfterCheckboxClicked(ActionEvent e){
		refresh();
	}
	
	
	@FXML private void handleAfterDatePickerClicked(ActionEvent e){
		refresh();
	}
	
	private void handleBeforeCheckboxClicked(ActionEvent e){
		refresh();
	}
	
	@FXML private void handleBeforeDatePickerClicked(ActionEvent e){
		refresh();
	}
	
	
	private void handleSaveButtonClicked(MouseEvent e){
		refresh();
	}
	
	
	
	@FXML private void handleSearchButtonClicked(MouseEvent e){
		refresh();
	}



	public void setSpace(Map<String, String> space) {
		this.space = space;
	}
	
	/**
	 * The combo leaves the toolbar but keeps its value, so _refresh still filters by the type last
	 * selected.
	 */
	public void removeTypeFilter(){
		this.toolbar.getItems().remove( typeCombo );
	}
	
	/**
	 * With the flag off, _refresh passes a null after-date instead of reading the picker.
	 */
	public void removeAfterDateFilter(){
		this.afterDateEnabled = false;

		this.toolbar.getItems().remove( afterDateLabel );
		this.toolbar.getItems().remove( afterDatePicker );
	}
	
	/**
	 * With the flag off, _refresh passes a null before-date.
	 */
	public void removeBeforeDateFilter(){
		this.beforeDateEnabled = false;

		this.toolbar.getItems().remove( beforeDateLabel );
		this.toolbar.getItems().remove( beforeDatePicker );
	}	
	
	public void removeSubjectColumn(){
		this.table.getColumns().remove( subjectColumn );
	}



	/**
	 * Presets the direction filter; the next refresh queries sent transfers.
	 */
	public void setFilterSent() {
		this.typeCombo.setValue("Sent");
	}



	public void setFilterReceived() {
		this.typeCombo.setValue("Received");
	}
	
}
