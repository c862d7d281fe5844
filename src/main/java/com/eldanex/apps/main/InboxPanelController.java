package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.FxmlViewHolder;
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
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import resources.RB;

/**
 * Implementation of {@link Lifecycle} interface for main views.
 */
public class InboxPanelController implements Lifecycle, Initializable {

    @FXML
    private HeaderController headerController;
    @FXML
    private ListView<Node> inboxItemsContainer;
    @FXML
    private CheckBox allcheckbox;
    @FXML
    private ComboBox<String> typeComboBox;
    @FXML
    private Label pagenbrlabel;
    @FXML
    private TextField searchtext;

    IPreferencesService prefService;
    Collection<Byte> types = new HashSet<>();
    public IService service;
    ObservableList<Node> data;
    AtomicBoolean isRefreshing = new AtomicBoolean(false);
    boolean allcheck = false;
    IPagedResult pr;
    Collection<String> folders = new HashSet();
    Map<String, String> params = new HashMap();
    String orderby = ISpace.MODIFIED;
    boolean orderasc = false;
    boolean searchWithinComments = true;
    int resultsperpage = 10;
    List<FxmlViewHolder> displayedSpaces = new ArrayList();
    String searchedfor = "";

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        headerController.setHeaderGreen(RB.getString("inbox.head.label"));
        headerController.setHelpPage("messages-help/inbox/");
        prefService = DesktopApp.getInstance().getService().getPreferencesService();

        setDefaultTypes();
        service = DesktopApp.getService();
        data = FXCollections.observableArrayList();
        inboxItemsContainer.setItems(data);

        ObservableList list = FXCollections.observableArrayList(
                RB.getString("inbox.combotype.all"),
                RB.getString("inbox.combotype.received"),
                RB.getString("inbox.combotype.sync"),
                RB.getString("inbox.combotype.chat")
        );
        typeComboBox.setItems(list);
        typeComboBox.setValue(RB.getString("inbox.combotype.all"));

        // This subscription is removed in onDestroy.
        EventService.subscribe(IEvent.EVENT.SPACECHANGED, callback);

        /* GET SEARCH TEXT FROM PREFS AND FEED CONTROLS. */
        String searchText;
        // The search text is restored before the first refresh, because _refresh writes the field
        // back to prefs every time.
        if ((searchText = prefService.getPref("VIEW_STATE_INBOX_CONTOLLER_SEARCH_TEXT", null)) != null) {
            searchtext.setText(searchText);
        }

        refresh();
    }

    /* CALLBACK METHOD FOR DYNAMIC UPDATE OF STATUS */
    ICallback callback = new ICallback() {
        @Override
        public final void handleEvent(final Object space, final Object o) {
            refresh();
        }
    };

    /*
     * FXML HANDLERS
     */
    @FXML
    public void handleDeleteMessagesClicked() {
        // Declining the confirmation leaves everything unchanged.
        if (DesktopApp.confirm(RB.getString("inbox.warning.del"))) {
        } else {
            return;
        }
        // Only rows on the current page are checked for selection before deleting.
        for (FxmlViewHolder item : displayedSpaces) {
            InboxPanelItemController ipic = InboxPanelItemController.class.cast(item.controller);
            if (ipic.isSelected()) {
                DesktopApp.deleteSpace2(ipic.getSpace(), null, false); // DELETE SELECTED
            }
        }
        destroyAllNodes();
        refresh();
    }

    @FXML
    public void allcheckbox() {
        allcheck = allcheckbox.isSelected();
        refresh();
    }

    @FXML
    public void refreshClicked() {

        // Ping failures are ignored so the list still reloads.
        try {
            DesktopApp.getService().getContactsService().pingAllContactsBG();
        } catch (Exception ex) {
        }

        refresh();
    }

    /**
     * Only one refresh runs at a time. The flag is set here and cleared when updateTable has
     * rebuilt the list on the FX thread, or when _refresh, nextpage or previouspage fail. Calls arriving
     * meanwhile, including SPACECHANGED events, are dropped rather than queued.
     */
    private void refresh() {
        if (isRefreshing.get()) {
            return;
        }
        isRefreshing.set(true);
        // The query runs on a plain background thread. Exceptions from _refresh are swallowed
        // here; only non-Exception throwables reach the Task.
        Task refreshTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                DesktopApp.showWaitCursor();
                try {
                    _refresh();
                } catch (Exception ex) {
                } catch (Throwable th) {
                    throw th;
                }
                return null;
            }
        };
        Thread t = new Thread(refreshTask);
        t.start();
    }

    /**
     * Order matters: save the search text, rebuild types from the saved type label, query, restore
     * the saved offset, show the total, then load the page. nextpage must stay last because it
     * leads to isRefreshing being cleared.
     */
    private void _refresh() {
        try {
            /* SAVE SEARCH TEXT TO PREFS */
            String text;
            prefService.setPref("VIEW_STATE_INBOX_CONTOLLER_SEARCH_TEXT", text = searchtext.getText());
            searchedfor = text;
            String space_type = prefService.getPref("VIEW_STATE_INBOX_CONTOLLER_SPACE_TYPE", null);
            setupSpaceType(space_type);
            pr = service.getSpaceService().getSpacesPagedResult(text, types, folders, params, orderby, orderasc, resultsperpage, searchWithinComments);
            // The offset is written as a string and read back as a long. It defaults to 0 on first
            // use, so the view reopens on the page last shown.
            long dbl = prefService.getLongPref("VIEW_STATE_INBOX_CONTROLLER_OFFSET", 0L);
            // A saved page past the end of this query (a narrower filter or search) starts over at the first.
            pr.setOffset(dbl < pr.getTotal() ? dbl : 0);
            updateTotalItems();
            nextpage(); // do nextpage to initialize the items panel
        } catch (Exception ex) {
            isRefreshing.set(false);
            DesktopApp.showDefaultCursor();
        }
    }

    @FXML
    public void nextpage() {
        try {
            List<Map<String, String>> res = pr.next();
            updateTable(res);
        } catch (Exception ex) {
            // On failure updateTable never runs, so the flag and cursor are reset here instead.
            isRefreshing.set(false);
            DesktopApp.showDefaultCursor();
        }
        try {
            // The offset after paging is stored so the next refresh resumes on this page. Pref
            // keys are used exactly as spelled; changing a spelling loses stored state.
            prefService.setPref("VIEW_STATE_INBOX_CONTROLLER_OFFSET", Long.toString(pr.getOffset()));
        } catch (Exception ex) {
        }
    }

    @FXML
    public void previouspage() {
        try {
            List<Map<String, String>> res = pr.previous();
            updateTable(res);
        } catch (Exception ex) {
            isRefreshing.set(false);
            DesktopApp.showDefaultCursor();
        }
        try {
            prefService.setPref("VIEW_STATE_INBOX_CONTROLLER_OFFSET", Long.toString(pr.getOffset()));
        } catch (Exception ex) {
        }
    }

    /**
     * The Task only posts work to the FX thread. All node creation and changes to data happen
     * there, as JavaFX requires for a shown list.
     */
    private void updateTable(final List<Map<String, String>> spaces) {

        Task<Void> loader = new Task<Void>() {

            @Override
            protected Void call() throws Exception {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        destroyAllNodes();
                        for (Map<String, String> m : spaces) {
                            try {
                                // A row that fails to load is skipped and the others are still
                                // shown.
                                final FxmlViewHolder v = DesktopApp.loadViewWithController(DesktopApp.inboxPanelItemFxml, m);
                                displayedSpaces.add(v);
                                InboxPanelItemController iic = InboxPanelItemController.class.cast(v.controller);
                                // Rows share the panel's SPACECHANGED callback, so an event from a
                                // row reloads the panel.
                                iic.setCallback(callback);
                                // New rows take the select-all state, so toggling the checkbox
                                // reloads the page with every row checked or unchecked.
                                iic.setSelected(allcheck);
                                setWidthProperties(iic);
                                data.add(v.parent);
                            } catch (Exception ex) {
                            }
                        }

                        isRefreshing.set(false);
                        DesktopApp.showDefaultCursor();
                        // Keys typed while this refresh ran were dropped by refresh(); search again.
                        if (!searchtext.getText().equals(searchedfor)) {
                            refresh();
                        }
                    }
                });
                return null;
            }
        };
        Thread t = new Thread(loader);
        t.start();
    }

    private void updateTotalItems() {

        try {
            // The total is read off the FX thread and shown on it, for example "42 " followed by
            // the items label.
            final long l = pr.getTotal();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    pagenbrlabel.setText(l + " " + RB.getString("inbox.labelw.items"));
                }
            });

        } catch (Exception ex) {
        }
    }

    @FXML
    public void search() {
        refresh();
    }

    @FXML
    public void onEnter(ActionEvent ae) {
        refresh();
    }

    @FXML
    public void handleMessageClicked() {

    }

    @Override
    public void onCreate(Object params) {

    }

    /**
     * Unsubscribe first, then release nodes. destroyAllNodes tolerates the null fields left
     * afterwards.
     */
    @Override
    public void onDestroy(Object params) {
        EventService.unSubscribe(IEvent.EVENT.SPACECHANGED, callback);
        destroyAllNodes();
        callback = null;
        data = null;
        displayedSpaces = null;
    }

    @Override
    public void refresh(Object params) {
        refresh();
    }

    private void setDefaultTypes() {
        types.clear();
        types.addAll(DesktopApp.receivedSpaceTypes());
    }

    @FXML
    private void handleTypeComboBoxClicked(ActionEvent event) {
        // A new filter always starts at the first page. The saved label is what _refresh turns
        // back into the types to query.
        prefService.setPref("VIEW_STATE_INBOX_CONTROLLER_OFFSET", "0");
        prefService.setPref("VIEW_STATE_INBOX_CONTOLLER_SPACE_TYPE", typeComboBox.getSelectionModel().getSelectedItem());
        refresh();
    }

    /**
     * This goes through refresh, so the query runs off the FX thread and honours isRefreshing.
     */
    @FXML
    private void handleKeyTyped(KeyEvent event) {
        refresh();
    }

    /**
     * A null label leaves types as they are. Received also holds the comments on received
     * spaces, which open in the same view.
     */
    private void setupSpaceType(String space_type) {
        if (space_type != null) {
            // This runs on the refresh thread, so the combo box is updated through runLater.
            Platform.runLater(() -> {
                typeComboBox.setValue(space_type);
            });
            types.clear();
            if (space_type.equalsIgnoreCase(RB.getString("inbox.combotype.all"))) {
                setDefaultTypes();
            } else if (space_type.equalsIgnoreCase(RB.getString("inbox.combotype.received"))) {
                types.add(ISpace.SPACE_TYPE_RECEIVED);
                types.add(ISpace.SPACE_TYPE_COMMENT);
            } else if (space_type.equalsIgnoreCase(RB.getString("inbox.combotype.sync"))) {
                types.add(ISpace.SPACE_TYPE_SYNC);
            } else if (space_type.equalsIgnoreCase(RB.getString("inbox.combotype.chat"))) {
                types.add(ISpace.SPACE_TYPE_CONVERSATION);
            }
        }
    }

    /**
     * Every shown node is passed to closeView before the list is cleared. The null checks allow
     * calls after onDestroy.
     */
    final void destroyAllNodes() {
        if (displayedSpaces != null) {
            displayedSpaces.clear();
        }
        if (data != null) {
            for (Node node : data) {
                DesktopApp.closeView(node);
            }
            data.clear();
        }
    }

    /*
     * Bind properties
     */
    final void setWidthProperties(InboxPanelItemController iic) {
        // RESIZE RELATED COMPONENTS AT THE INBOX MESSAGE POP
        iic.inboxItemContainer.prefWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.inboxItemContainer.maxWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.inboxItemContainer.minWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.centerBorderPane.prefWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.centerBorderPane.maxWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.centerBorderPane.minWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        iic.commentLabel.prefWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(65));
        iic.commentLabel.maxWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(65));
        iic.commentLabel.minWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(65));
        // FILES FLOW PANE
        try {
            iic.filesFlowPane.prefWrapLengthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
            iic.filesFlowPane.maxWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
            iic.filesFlowPane.minWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(35));
        } catch (Exception ex) {
        }
        try {
            iic.stc.getPrefWrapLengthProperty().bind(inboxItemsContainer.widthProperty().subtract(20));
            iic.stc.getMaxWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(20));
            iic.stc.getMinWidthProperty().bind(inboxItemsContainer.widthProperty().subtract(20));
        } catch (Exception ex) {
        }
    }

}
