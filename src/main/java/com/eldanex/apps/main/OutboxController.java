/*
 * Drives the outbox screen: a JavaFX table of spaces from the space service, filtered by search
 * text and a set of space type codes, ten per page, newest modification first. Search, typing, the
 * type combo, select-all, the refresh button, confirmed deletes and SPACECHANGED events call
 * refresh(), which queries on a new thread. _refresh builds a paged result, restores the saved
 * offset and calls nextpage, whose page goes to updateTable to rebuild the rows on the FX thread.
 * The paging buttons call nextpage and previouspage on the current result. The search text, type
 * label and offset are kept in preferences, so the view reopens where it was left.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;

import resources.RB;

public class OutboxController implements Lifecycle, Initializable {
	IPreferencesService prefService;
	
	/**
	 * Space type codes passed to the query; set by the combo handler and rebuilt by setupSpaceType
	 * from the saved label on every _refresh.
	 */
	Collection<Byte> types = new HashSet<Byte>();
	
	public IService service;
	
	ObservableList<MessagesTableModel> data;
	
	/**
	 * Set while a refresh is in flight; cleared by updateTable's FX-thread step or by the failure
	 * paths in refresh, nextpage and previouspage.
	 */
	AtomicBoolean isRefreshing = new AtomicBoolean(false);
	
	/**
	 * Passed to each row model built in updateTable, so toggling select-all takes effect by
	 * rebuilding the rows through refresh.
	 */
	boolean allcheck = false;
	
	// Pagination Stuff
	IPagedResult pr;
    /**
     * folders and params are never filled in this class and go to the query empty.
     */
    Collection<String> folders = new HashSet<String>();
    Map<String, String> params = new HashMap<String, String>();
    String orderby = ISpace.MODIFIED;
    boolean orderasc = false;
    boolean searchWithinComments = true;
    int resultsperpage = 10;
	@FXML
    private HeaderController headerController;
    @FXML
    private Label pagenbrlabel;
    @FXML
    private TableView<MessagesTableModel> messagesTableView;
    @FXML
    private TableColumn<MessagesTableModel, Boolean> checkbox;
    @FXML
    private TableColumn<MessagesTableModel, String> fromcolumn;
    @FXML
    private TableColumn<MessagesTableModel, ImageView> imagecolumn;
    @FXML
    private TableColumn<MessagesTableModel, String> subject;
    @FXML
    private TableColumn<MessagesTableModel, String> statusColumn;
    @FXML
    private TableColumn<MessagesTableModel, String> nbrattach;
    @FXML
    private TableColumn<MessagesTableModel, String> time;
    @FXML
    private CheckBox allcheckbox;
    @FXML
    private TextField searchtext;
    @FXML
    private ComboBox<String> typeComboBox;
    
    /**
     * Source maps of the shown rows, in table order; null until the first non-empty page is shown.
     */
    private List<Map<String, String>> displayedSpaces = null;
    
    /**
     * The search text the latest _refresh queried with; updateTable compares it with the field's
     * current text.
     */
    private String searchedfor = "";
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	// Set the Header Label and the Help location.
    	headerController.setHeaderGreen(RB.getString("outbox.head.label"));
    	headerController.setHelpPage("messages-help/outbox/");
    	DesktopApp.getInstance();
    	prefService = DesktopApp.getService().getPreferencesService();
    	setDefaultTypes();
    	service = DesktopApp.getService();
        fromcolumn.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,String>("contact"));
        subject.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,String>("subject"));
        nbrattach.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,String>("nbrattach"));
        time.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,String>("time"));
        // Check boxes toggle only because both the table and this column are made editable below.
        checkbox.setCellFactory(CheckBoxTableCell.forTableColumn(checkbox));
        checkbox.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,Boolean>("checkbox"));
        imagecolumn.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,ImageView>("columnimage"));
        statusColumn.setCellValueFactory(new PropertyValueFactory<MessagesTableModel,String>("status"));
        messagesTableView.setEditable(true);
        checkbox.setEditable(true);
        data = FXCollections.observableArrayList();
        messagesTableView.setItems(data);

        ObservableList<String> options = FXCollections.observableArrayList(RB.getString("inbox.combotype.all"), RB.getString("inbox.combotype.sent"),
        		RB.getString("inbox.combotype.sync"), RB.getString("inbox.combotype.webdrop"), RB.getString("inbox.combotype.share"));
        typeComboBox.setItems(options);
        typeComboBox.setValue(RB.getString("inbox.combotype.all"));
        
        // Any space change reloads the list; onDestroy removes this subscription.
        EventService.subscribe(IEvent.EVENT.SPACECHANGED, callback);
        
		// Restored before the first refresh so the first query repeats the last search.
		String _searchtext = prefService.getPref("VIEW_STATE_OUTBOX_CONTOLLER_SEARCH_TEXT", null);
		
		if(_searchtext != null) {
			searchtext.setText(_searchtext);
		}
    	
        refresh();
    }

    ICallback callback = new ICallback() {
		@Override
        public final void handleEvent(Object types, Object value) {
			refresh();
        }
    };
    
   
    @FXML
    public void handleDeleteMessagesClicked() {
    	boolean confirmation = DesktopApp.confirm(RB.getString("inbox.warning.del"));
    	boolean selected = confirmation;
    	if (selected) {
		ObservableList<MessagesTableModel> all = messagesTableView.getItems();
		// Checks are read by row index from the column. A row whose read or delete throws, such as
		// a null check value failing to unbox, is skipped so the others still go. As this branch
		// runs only when confirmed, deleteSpace2's third argument is always false here.
		for (int i = 0; i < all.size(); i++) {
			try {
				boolean isSelected = checkbox.getCellData(i);
				if (isSelected) {
					MessagesTableModel currentMessage = data.get(i);
					DesktopApp.deleteSpace2(currentMessage.getSpace(), null, !confirmation);
					}
				}
			catch (Exception e) {
				// ignore to continue loop
				}
    		}
			// A single reload after the loop covers all deletions.
			refresh();
    	}
    }

    @FXML
    public void allcheckbox() {
    	allcheck = allcheckbox.isSelected();
    	refresh();
    }
    
    @FXML
    public void refreshClicked() {
    	try {
    	// A failed contact ping does not stop the reload.
    	DesktopApp.getService().getContactsService().pingAllContactsBG();
    	} catch (Exception e){
    		
    	}
    	refresh();
    }

    /**
     * Only one refresh runs at a time; calls made while one is in flight, including SPACECHANGED
     * events, are dropped rather than queued. The flag is cleared only once the rows are added, or
     * when fetching a page or the refresh fails.
     */
    private void refresh() {
    	if(isRefreshing.get())
    		return;
    	isRefreshing.set(true);
    	
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
            	// The wait cursor is reset by updateTable once rows are added, or by the failure
            	// paths.
            	DesktopApp.showWaitCursor();
            	try {
	                _refresh();
            	} catch(Exception e) {
            		isRefreshing.set(false);
            		DesktopApp.showDefaultCursor();
            	}
                return null;
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    	
    }
    
    private void _refresh() {
    	// The table's rows change on the FX thread only; this runs on the refresh thread.
    	Platform.runLater(data::clear);
    	String searchfor = searchtext.getText();
    	searchedfor = searchfor;
    	// Saving prefs to remember last search
    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SEARCH_TEXT", searchfor);
    	String space_type = prefService.getPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", null);
    	// The saved label, not the types left by the combo handler, decides the filter here; both
    	// normally agree because the handler saves the label it applies.
    	setupSpaceType(space_type);
		pr = service.getSpaceService().getSpacesPagedResult(searchfor, types, folders, params, orderby, orderasc, resultsperpage, searchWithinComments);
    	// restoring offset from last visit
    	long offset = prefService.getLongPref("VIEW_STATE_OUTBOX_CONTROLLER_OFFSET", 0L);
    	// A saved page past the end of this query (a narrower filter or search) starts over at the first.
    	pr.setOffset(offset < pr.getTotal() ? offset : 0);
    	// The item count is posted before the page is fetched.
    	updateTotalItems();
    	// nextpage fetches from pr at the offset just set and saves pr's offset back.
    	nextpage();
    }
    
    @FXML
    public void nextpage() {
    	try {
			// On failure the flag and cursor are reset here, since updateTable never runs.
			List<Map<String, String>> spaces = pr.next();
			updateTable(spaces);
    	} catch(Exception e) {
			isRefreshing.set(false);
			DesktopApp.showDefaultCursor();
    	}
    	
     	try {
     		// Saved even after a failed fetch, so the next _refresh resumes from whatever offset
     		// pr holds then.
     		prefService.setPref("VIEW_STATE_OUTBOX_CONTROLLER_OFFSET", Long.toString(pr.getOffset()));
    	} catch(Exception e) {
    	}
    }
    
    @FXML
    public void previouspage() {
    	try {
			// Same as nextpage, moving back one page; the current page number is printed to
			// standard error.
			List<Map<String, String>> spaces = pr.previous();
			updateTable(spaces);
			System.err.println("P.currpage:" + pr.getCurrentPage());
    	} catch(Exception e) {
			isRefreshing.set(false);
			DesktopApp.showDefaultCursor();
    	}
     	try {
     		prefService.setPref("VIEW_STATE_OUTBOX_CONTROLLER_OFFSET", Long.toString(pr.getOffset()));
    	} catch(Exception e) {
    	}

    }
    
    private void updateTable(final List<Map<String, String>> spaces) {
    	// An empty page keeps the rows already shown. Paging past either end therefore leaves the
    	// table unchanged.
    	// handleMessageClicked looks up the clicked row in displayedSpaces by its table index.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The task's thread only posts this work; every change to data and displayedSpaces
                // happens on the FX thread.
                Platform.runLater(new Runnable() {
                    public final void run() {
                    	if(!spaces.isEmpty())
                    		data.clear();
                    	final List<Map<String, String>> shown = new ArrayList<Map<String, String>>();
                        for (Map<String, String> space : spaces) {
                    		try {
                        		// A row whose model fails to build is skipped and its map left out
                        		// of shown too, so displayedSpaces stays aligned index for index
                        		// with data.
                        		MessagesTableModel messagesTablemodel = new MessagesTableModel(space, allcheck);
                        		data.add(messagesTablemodel);
                        		shown.add(space);
                    		}catch (Exception e) {}
                        }
                    	if(!spaces.isEmpty())
                    		displayedSpaces = shown;
                    	// Ends the in-flight refresh, so later triggers are accepted again.
                    	isRefreshing.set(false);
                    	DesktopApp.showDefaultCursor();
                    	// Keys typed while this refresh ran were dropped by refresh(); search again.
                    	if(!searchtext.getText().equals(searchedfor))
                    		refresh();
                    }
                });
                return null;
           }
        };
        Thread thread = new Thread(task);
        thread.start();
    }
    
    
    private void updateTotalItems() {
		try {
			final long total = pr.getTotal();
			Platform.runLater(new Runnable() {
	            public final void run() {
	            	// For example, a total of 37 shows as "37 " followed by the localized items
	            	// word.
	            	pagenbrlabel.setText(total + " " + RB.getString("inbox.labelw.items"));
	            }
	        });
		} catch(Exception e) {
		}
    }
    
    @FXML
    public void search() {
    	refresh();
    }

    @FXML
    public void onEnter(ActionEvent ae){
    	refresh(); 
    }

    @FXML
	public void handleMessageClicked() {
		try {
			// A selection with no matching map, or a click before any page set displayedSpaces,
			// throws and the click is ignored.
			int index = messagesTableView.getSelectionModel().getSelectedIndex();
			if(index >= 0) {
				Map<String, String> space = displayedSpaces.get(index);
				DesktopApp.openSpace(space);
			}
		} catch(Exception e) {
			// ignore
			return;
		}
    }

	@Override
	public void onCreate(Object data) {
	}

	@Override
	public void onDestroy(Object data) {
		// Without this, SPACECHANGED events would keep starting refreshes for a closed view.
		EventService.unSubscribe(IEvent.EVENT.SPACECHANGED, callback);
	}

	@Override
	public void refresh(Object data) {
    	// The lifecycle argument is ignored.
    	refresh();
	}
	
    /**
     * Resets the filter to the space types DesktopApp lists as sent, the set used for the all
     * option.
     */
    private void setDefaultTypes() {
    	types.clear();
    	Collection<Byte> sentspacetypes = DesktopApp.sentSpaceTypes();
    	types.addAll(sentspacetypes);
    }
    
    @FXML
    private void handleTypeComboBoxClicked(ActionEvent event) {
	    // Maps the chosen label to its type set, saves the label so setupSpaceType applies the
	    // same filter on the reload, and refreshes; a label matching no option changes nothing.
	    if(typeComboBox.getSelectionModel().getSelectedItem().equalsIgnoreCase(RB.getString("inbox.combotype.all"))) {
			setDefaultTypes();
	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.all"));
	    	refresh();
	    	return;
	    } else if(typeComboBox.getSelectionModel().getSelectedItem().equalsIgnoreCase(RB.getString("inbox.combotype.sent"))) {
	    	types.clear();
	    	types.add(ISpace.SPACE_TYPE_SENT);
	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.sent"));
	    	refresh();
	    	return;
	    } else if(typeComboBox.getSelectionModel().getSelectedItem().equalsIgnoreCase(RB.getString("inbox.combotype.sync"))) {
	    	types.clear();
	    	types.add(ISpace.SPACE_TYPE_SYNC);
	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.sync"));
	    	refresh();
	    	return;
	    } else if(typeComboBox.getSelectionModel().getSelectedItem().equalsIgnoreCase(RB.getString("inbox.combotype.webdrop"))) {
	    	types.clear();
	    	types.add(ISpace.SPACE_TYPE_FILEUPLOAD);
	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.webdrop"));
	    	refresh();
	    	return;
	    } else if(typeComboBox.getSelectionModel().getSelectedItem().equalsIgnoreCase(RB.getString("inbox.combotype.share"))) {
	    	types.clear();
	    	types.add(ISpace.SPACE_TYPE_SHARE);
	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.share"));
	    	refresh();
	    	return;
	    }
    }
    
	@FXML
    private void handleKeyTyped(KeyEvent event) {
		// This runs the query on the refresh thread under the isRefreshing guard.
		refresh(); 
	 }
    
    /**
     * A null label, as before any choice is saved, leaves types as they are, which after
     * initialize are the sent defaults. Otherwise the saved label is matched case-insensitively
     * against the five options and each branch writes the option's own resource string back.
     */
    private void setupSpaceType(final String space_type) {
    	if(space_type != null) {
        	// This runs on the refresh thread, so the combo is updated on the FX thread.
        	Platform.runLater(() -> typeComboBox.setValue(space_type));
        	types.clear();
    		if(space_type.equalsIgnoreCase(RB.getString("inbox.combotype.all"))) {
    			setDefaultTypes();
    	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.all"));
    	    	return;
    	    } else if(space_type.equalsIgnoreCase(RB.getString("inbox.combotype.sent"))) {
    	    	types.add(ISpace.SPACE_TYPE_SENT);
    	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.sent"));
    	    	return;
    	    } else if(space_type.equalsIgnoreCase(RB.getString("inbox.combotype.sync"))) {
    	    	types.add(ISpace.SPACE_TYPE_SYNC);
    	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.sync"));
    	    	return;
    	    } else if(space_type.equalsIgnoreCase(RB.getString("inbox.combotype.webdrop"))) {
    	    	types.add(ISpace.SPACE_TYPE_FILEUPLOAD);
    	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.webdrop"));
    	    	return;
    	    } else if(space_type.equalsIgnoreCase(RB.getString("inbox.combotype.share"))) {
    	    	types.add(ISpace.SPACE_TYPE_SHARE);
    	    	prefService.setPref("VIEW_STATE_OUTBOX_CONTOLLER_SPACE_TYPE", RB.getString("inbox.combotype.share"));
    	    	return;
        	}
    	}
    }
}
