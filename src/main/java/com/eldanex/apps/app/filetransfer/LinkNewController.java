/*
 * Backs a JavaFX form for creating a shared link from a subject, a comment, a file list and pickup
 * options. Files enter the shared filesList by drag-and-drop onto the list view or through a
 * multi-select file chooser, and each change ends in refreshContainer, which collapses duplicates
 * through FileService and rebuilds one file summary view per file. Each summary view reports
 * removal back through fileCallBack, which calls removeFile and rebuilds again. createLink runs
 * validate and then _createLink, which sends the options to the space service, caches the new
 * space on a background thread and switches the main view. The skinny-mode checkbox is restored
 * from a preference and saved back to it.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.ViewEvents;
import com.eldanex.apps.util.file.FileSummaryController;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import resources.RB;

public class LinkNewController implements Initializable {

    public IService service;
    private IPreferencesService prefService;
    /**
     * The list view items are rebuilt from this list, so it is the source of truth; items changed
     * only in the view are replaced at the next refresh.
     */
    List<File> filesList = new LinkedList();
    /**
     * Reassigned to the list view's items on every refreshContainer call.
     */
    ObservableList filesListViewContainer;
    final FileChooser fileChooser = new FileChooser();
    @FXML
    private HeaderController headerController;
    @FXML
    private TextField subjectfield;
    @FXML
    private TextArea commentfield;
    @FXML
    private ListView<?> filesContainer;
    @FXML
    private CheckBox skinnycheck;
    @FXML
    private CheckBox timestampCheck;
    @FXML
    private PasswordField passwordText;
    @FXML
    private ImageView cancelFileButton;
    @FXML
    private ImageView uploadFileButton;
    @FXML
    private Label subjectLabel;
    @FXML
    private Label commentLabel;
    @FXML
    private Label filesLabel;
    @FXML
    private Label optionsLabel;
    @FXML
    private TitledPane recOptionsLabel;
    @FXML
    private TitledPane securityLabel;
    /**
     * Starts true and is sent as the web pickup allow option; validate sets it to false when the
     * total file size exceeds its limit.
     */
    private boolean allowWebPickup = true;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("linknew.label.head"));
        headerController.setHelpPage("file-sharing-help/creating-a-link/");

        service = DesktopApp.getService();
        prefService = service.getPreferencesService();

        this.filesContainer.setUserData((Object) this);
        this.filesContainer.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                acceptDragFiles(dragEvent);
            }

            // Accepts copy or move only when the drag carries files and does not start from the
            // list view itself; consuming the event stops it from reaching parent nodes.
            private void acceptDragFiles(DragEvent dragEvent) {
                // data dragged over screen
                if (dragEvent.getGestureSource() != filesContainer && dragEvent.getDragboard().hasFiles()) {
                    /* allow for both copying and moving, whatever user chooses */
                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }

                dragEvent.consume();
            }
        });

        // Set files drop handler
        this.filesContainer.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                dropFiles(dragEvent);
            }

            // Appends every dropped file and then calls add(0), which skips the chooser and
            // refreshes, so duplicates are collapsed there; the drop is reported successful only
            // when the dragboard held files.
            private void dropFiles(DragEvent dragEvent) {
                Dragboard db = dragEvent.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    filesList.addAll(db.getFiles());
                    success = true;
                    add(0);
                }
                dragEvent.setDropCompleted(success);

                dragEvent.consume();
            }
        });
        setViewState();
    }

    /**
     * Summary views call this with REMOVED when the user removes a file; other event types are
     * ignored.
     */
    ICallback<ViewEvents.ViewEventType, File> fileCallBack = new ICallback<ViewEvents.ViewEventType, File>() {

        @Override
        public void handleEvent(ViewEvents.ViewEventType eventType, File file) {
            if (eventType == ViewEvents.ViewEventType.REMOVED) {
                removeFile(file);
            }
        }
    };

    /**
     * Skips files already present, using File.equals, then rebuilds the view.
     */
    public void addFile(List<File> files) {
        for (File file : files) {
            if (!filesList.contains(file)) {
                filesList.add(file);
            }
        }
        refreshContainer();
    }

    /*
     * Adds files; when choose is 1 they are picked in the file chooser dialog
     */
    public void add(int choose) {
        // A value of 1 opens the chooser, and a null result from a cancelled dialog leaves the
        // list unchanged; any other value only refreshes, which is how the drop handler uses it
        // with 0.
        if (choose == 1) {
            // We are adding files from dialog
            List<File> files = null;

            files = fileChooser.showOpenMultipleDialog(DesktopApp.getPrimaryStage());
            if (files != null) {
                filesList.addAll(files);
            }

        }

        for (File file : filesList) {
            if (!filesList.contains(file)) {
                filesList.add(file);
            }
        }

        refreshContainer();

    }

    /*
    * Show the files container
    */
    public void refreshContainer() {
        // The view is cleared before rebuilding, so each call replaces all rows rather than
        // appending.
        filesListViewContainer = filesContainer.getItems();
        filesListViewContainer.clear();

        // The returned map is keyed by string, so entries sharing a key collapse to one, and
        // filesList is replaced by the map's values in the map's iteration order.
        Map<String, File> distinctList = FileService.getFiles(filesList);
        filesList.clear();
        filesList.addAll(distinctList.values());

        FileSummaryController fsc = null;
        FxmlViewHolder view = null;

        for (File file : filesList) {
            // A file whose view fails to load is logged and left out of the view but stays in
            // filesList.
            try {
                view = DesktopApp.loadViewWithController(DesktopApp.fileSummaryFxml, file);
                fsc = (FileSummaryController) view.controller;
                fsc.setCallBack(fileCallBack);
                filesListViewContainer.add(view.parent);
            } catch (Exception fx) {
                fx.printStackTrace();
            }
        }
    }

    public void removeFile(File file1) {
        // Removes every entry equal to file1; file1 must not be null because equals is called on
        // it.
        filesList.removeIf(file -> file1.equals(file));
        refreshContainer();
    }

    /**
     * Handle user choosing files from icon
     */
    @FXML
    public void addFilesButton() {
        add(1);
    }

    @FXML
    public void cancelFiles() {
        // Both are cleared here because this path does not go through refreshContainer.
        filesList.clear();
        filesContainer.getItems().clear();
    }

    @FXML
    public void cancel() {
        DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
    }

    @FXML
    public void createLink() {
        // The wait cursor is shown before validation, and the finally block restores the default
        // cursor whether the link was created or an exception was caught.
        try {
            DesktopApp.showWaitCursor();

            validate();
            _createLink();
        } catch (Exception e) {
            String message = e.getMessage();
            // A message containing "File corrupted" leads to a confirmation; if accepted, a folder
            // path is built from the download directory with its last four characters dropped,
            // opened, the persistence service is closed and the process exits with status 1, while
            // any failure there shows an error instead.
            if (message != null && message.contains("File corrupted")) {
                boolean bolanswer = DesktopApp.confirm("Sorry, the database has been corrupted! \n\nPlease delete the database file \"eldanex5.h2\" "
                        + "file that will open in a window after you click OK \n\n"
                        + "Sendmate will close now, You can open it again after you delete the file.");
                if (bolanswer) {
                    try {
                        String libDir = DesktopApp.getService().getDownloadService().getDownloadDir().getAbsolutePath();
                        libDir = libDir.substring(0, libDir.length() - 4);
                        String path = libDir + "System\\Binfer\\" + DesktopApp.getService().getUserService().getSelfID();
                        File file = new File(path);
                        DesktopApp.openBrowser(file.toURI());
                        DesktopApp.getService().getPersistenceService().close();
                        System.exit(1);
                    } catch (Exception e2) {
                        DesktopApp.showError("Unable to find database \n\nContact Sendmate Support");
                    }
                }
            } else {
                // Other failures show their message, or the exception's string form when the
                // message is null.
                DesktopApp.showError(message != null ? message : e.toString());
            }
        } finally {
            DesktopApp.showDefaultCursor();
        }

    }

    private void _createLink() throws Exception {
        String message = commentfield.getText();

        // Every option value is a string, with the booleans written as "true" or "false".
        Map<String, String> options = new HashMap<>();
        options.put(ISpace.SPACE_OPTION_WEBPICKUP_SKINNY, Boolean.toString(skinnycheck.isSelected()));
        options.put(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD, passwordText.getText());
        options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, Boolean.toString(allowWebPickup));
        options.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(this.timestampCheck.isSelected()));

        // Runs on the calling thread before the view switches; the returned map supplies the space
        // ID for caching and is passed to the message-sent view.
        final Map<String, String> link = service.getSpaceService().addSpaceLink(this.subjectfield.getText(), message, filesList, options);

        // Caching runs off the calling thread and its failures are ignored, so they never affect
        // the link already created.
        Thread thread = new Thread() {
            public void run() {
                try {
                    String spaceID = link.get(ISpace.SPACEID);
                    // Cache the space
                    service.getSpaceService().getSpaceAsXML(spaceID, true);
                } catch (Exception ce) {
                    // ignored
                }
            }
        };

        thread.start();

        DesktopApp.showMainCenter(DesktopApp.messageSentViewFxml, link);

        DesktopApp.showPopup(RB.getString("linknew.popup.added"));
    }

    private void validate() throws Exception {
        // The limit is 4 * 1024 * 1024 * 1024 = 4,294,967,296 bytes; the long cast before the last
        // multiply matters because 4,194,304 * 1024 would overflow int. For example, three files
        // of 1.5 GiB total 4.5 GiB, which exceeds the limit and turns off web pickup.
        long maxSizeAllowed = 4 * 1024 * (long) 1024 * 1024;
        long totalSize = 0;
        for (File f : filesList) {
            try {
                totalSize += f.length();
            } catch (Exception nee) {
            }
        }
        if (totalSize > maxSizeAllowed) {
            allowWebPickup = false;
        }
    }

    @FXML
    public void skinnyModeCheckboxChange() {
        // Writes "true" or "false" under the same key setViewState reads.
        if (skinnycheck.isSelected()) {
            prefService.setPref("VIEW_STATE_NEW_LINK_OPTIONS_SKINNY_MODE", Boolean.TRUE.toString());
        } else {
            prefService.setPref("VIEW_STATE_NEW_LINK_OPTIONS_SKINNY_MODE", Boolean.FALSE.toString());
        }
    }

    private void setViewState() {
        try {
            // The preference defaults to true when unset; if reading it throws, the checkbox keeps
            // the state set in FXML.
            Boolean isSkinnyMode = prefService.getBooleanPref("VIEW_STATE_NEW_LINK_OPTIONS_SKINNY_MODE", true);
            if (isSkinnyMode) {
                skinnycheck.setSelected(true);
            } else {
                skinnycheck.setSelected(false);
            }

        } catch (Exception e) {
        }
    }
}
