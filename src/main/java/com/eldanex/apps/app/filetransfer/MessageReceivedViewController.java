/*
 * Shows one received message. On creation it fills the header, time, HTML description and members
 * from the space map passed in as the event, then loads the space's file names into the list.
 * Loading runs on a background ReceivedFilesLoadTask, which sets rcvd_files and the counters on
 * this controller and posts clear and add runnables to the FX thread. isRefreshing allows one load
 * at a time, and FILERECEIVED events start reloads until onDestroy unsubscribes.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.apps.app.contacts.MembersController;
import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.core.service.IService;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebView;

import resources.RB;

public class MessageReceivedViewController implements Lifecycle, Initializable {

    /**
     * Item list behind filelist; the load task's runnables clear it and append file names to it on
     * the FX thread.
     */
    ObservableList container;
    /**
     * File maps from the latest load, queued into the list in the same order, so a selected row
     * index picks its map here.
     */
    List<Map<String, String>> rcvd_files;
    public IService service;
    Map<String, String> space;
    String spaceid;
    /**
     * Expected file total, taken from the files service when that call succeeds, otherwise set to
     * the fetched list size by the load task.
     */
    int countTotalFiles = 0;
    /**
     * Incremented once per file by the load task and compared with countTotalFiles to choose the
     * count label's text.
     */
    int countActualReceived = 0;
    /**
     * True only after getFilesCountTotal succeeded; while false, the load task takes the total
     * from the fetched list.
     */
    boolean totalCountfound = false;
    /**
     * Set by refresh() when a load starts and cleared by the load task once it finishes or fails.
     */
    AtomicBoolean isRefreshing = new AtomicBoolean(false);
    byte spaceType;
    @FXML
    private HeaderController headerController;

    @FXML
    private MembersController membersController;

    @FXML
    Label filescount;

    @FXML
    Label filelabel;

    @FXML
    Label timelabel;

    @FXML
    ListView filelist;

    @FXML
    WebView webview;

    @FXML
    private Label mesgContactTypeLabel;

    @FXML
    private GridPane mesgGridPane;

    @FXML
    private ImageView openFolder;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        headerController.setHelpPage("messages-help/received-message/");
    }

    @Override
    public void onCreate(Object event) {
        try {
            service = DesktopApp.getService();
            space = (Map<String, String>) event;
            spaceid = space.get(ISpace.SPACEID);
            String subject = space.get(ISpace.SUBJECT);
            spaceType = Byte.parseByte(space.get(ISpace.TYPE));
            // Comment-type spaces show their parent space's subject; if the parent lookup fails,
            // the space's own subject is kept.
            if (spaceType == ISpace.SPACE_TYPE_COMMENT) {
                try {
                    DesktopApp.getInstance();
                    Map<String, String> parentSpace = DesktopApp.getService().getSpaceService().getSpaceById(space.get(ISpace.PARENTSPACEID));
                    subject = parentSpace.get(ISpace.SUBJECT);
                } catch (Exception ex) {

                }
            }
            headerController.setHeaderGreen(subject);
            // MODIFIED holds epoch milliseconds as a decimal string.
            String time = TimeUtil.getSimpleTime(new Date(Long.valueOf(space.get(ISpace.MODIFIED)).longValue()));
            // JavaScript is switched off before the description HTML loads, so scripts in it do
            // not run.
            webview.getEngine().setJavaScriptEnabled(false);
            webview.getEngine().loadContent(space.get(ISpace.DESCRIPTION),"text/html");
            timelabel.setText(time);
            container = filelist.getItems();
            try {
                DesktopApp.getInstance();
                // If this call fails, totalCountfound stays false and the load task uses the
                // fetched list size instead.
                countTotalFiles = DesktopApp.getService().getFilesService().getFilesCountTotal(spaceid);
                totalCountfound = true;
            } catch (Exception ex) {

            }
            // countActualReceived is still 0 here, so the label reads "0 file(s)" until the load
            // task updates it.
            filescount.setText(countActualReceived + " file(s)");
            membersController.refresh(space);
            refresh();
        } catch (Exception ex) {

        }
        // Each received-file event starts another reload through the shared callback.
        EventService.subscribe(IEvent.EVENT.FILERECEIVED, callback);
        service.getSpaceService().setRead(spaceid, true);
    }

    @Override
    public void onDestroy(Object event) {
        EventService.unSubscribe(IEvent.EVENT.FILERECEIVED, callback);
    }

    @Override
    public void refresh(Object event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });

    }

    private void refresh() {

        // A refresh asked for while a load is running is dropped, not queued; the load task resets
        // the flag in its finally block.
        if (!isRefreshing.compareAndSet(false, true)) {
            return;
        }
        // A plain new thread runs the task so the service call stays off the FX thread.
        Task loadFileTask = new ReceivedFilesLoadTask(this); // Load files in the background
        Thread th = new Thread(loadFileTask);
        th.start();
    }

    @FXML
    public void fileClick() {
        int selectedIndex = filelist.getSelectionModel().getSelectedIndex();
        if (selectedIndex < 0 || rcvd_files == null || selectedIndex >= rcvd_files.size()) {
            return;
        }
        Map<String, String> file = rcvd_files.get(selectedIndex);
        String path = file.get(IFile.URI);
        File file_open = new File(path);
        if (file_open.exists() == false) {
            return;
        }
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(file_open);
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Any exception thrown by refresh() during an event is caught and ignored.
     */
    ICallback<Object, Object> callback = new ICallback<Object, Object>() {

        @Override
        public void handleEvent(Object arg0, Object arg1) {
            try {
                refresh();
            } catch (Exception ex) {

            }
        }
    };

    @FXML
    public void openFolder() {
        File file = service.getDownloadService().getDownloadSpaceFolder(space.get(ISpace.OWNER), space.get(ISpace.SUBJECT), spaceid);
        if (!file.exists()) {
            file = file.getParentFile();
        }
        if (!file.exists()) {
            file = file.getParentFile();
        }
        DesktopApp.openBrowser(file.toURI());
    }

    public void copyLink(MouseEvent event) {
        // Puts the space's web pickup URL on the system clipboard and confirms with a localized
        // popup.
        String url = service.getSpaceService().getWebPickupURL(spaceid);
        StringSelection stringSelection = new StringSelection(url);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
        DesktopApp.showPopup(RB.getString("messagerec.link.copied"));
    }

    private void copyCode(MouseEvent event) {
        // Service or clipboard failures are reported through DesktopApp.showError instead of
        // propagating.
        try{
             String code = service.getSpaceService().getWebPickupEmbedCode(spaceid);
        StringSelection stringSelection = new StringSelection(code);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
        DesktopApp.showPopup("Embed code copied to clipboard. Use paste to get it.");
        return;
        }catch(Exception ex){
          DesktopApp.showError("Failed to copy link because " + ex.getMessage());
        }
        
    }
    
    @FXML
    private void deleteMessage(MouseEvent event) {  
       // Deletes this space, passing the inbox view and true to deleteSpace2.
       DesktopApp.deleteSpace2(space, DesktopApp.getInstance().inboxView(),true);
    }
    
    @FXML
    private void handleForwardClicked(MouseEvent event){
        // Opens the new-message screen seeded with this space's map.
        DesktopApp.showMainCenter(DesktopApp.messageNewFxml,space);
    }

}
