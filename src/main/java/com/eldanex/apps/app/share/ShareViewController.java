/*
 * Shows one share's details: owner name, timestamp, source folder, file count, its link and a
 * reports panel filtered by direction. onCreate stores the share map, marks the share read and
 * wires the link, while refresh loads the fields and the option map from the space service. The
 * button handlers act on the stored map to sync, edit (owner only), delete, open the source folder
 * or copy the link.
 */
package com.eldanex.apps.app.share;

import com.eldanex.apps.app.reports.ReportsController;
import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.TimeUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class ShareViewController implements Lifecycle, Initializable {

    Map<String, String> space;
    /**
     * Loaded by refresh and read again when the source folder is clicked.
     */
    Map<String, String> spaceOptions;

    @FXML
    public HeaderController headerController;

    @FXML
    ReportsController reportsController;

    @FXML
    private TextField ownerTextField;

    @FXML
    private TextField createdTextField;

    @FXML
    private TextField sourceFolderTextField;

    @FXML
    private TextField fileCountTextField;

    @FXML
    Hyperlink hyperLink;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void onCreate(Object data) {
        space = (Map<String, String>) data;
        headerController.setHeaderGreen(space.get(ISpace.SUBJECT));
        // refresh ignores its argument and reads the space field, so space must be assigned first.
        refresh(data);

        DesktopApp.getInstance().getService().getSpaceService().setRead(space.get(ISpace.SPACEID), true);

        String link = DesktopApp.getInstance().getShareService().getLink(space.get(ISpace.SPACEID));
        hyperLink.setText(link);
        // The lambda captures this link text, so a changed link shows only after onCreate runs
        // again.
        hyperLink.setOnAction(event -> {
            openHyperlink(link);
        });
    }

    @Override
    public void refresh(Object data) {

        ownerTextField.setText(DesktopApp.getInstance().getService().getContactsService().
                getFullName(space.get(ISpace.OWNER)));

        // MODIFIED must hold epoch milliseconds as decimal text; a missing or non-numeric value
        // makes Long.parseLong throw.
        createdTextField.setText(TimeUtil.getDayMonthYearTime(new Date(Long.parseLong(space.get(ISpace.MODIFIED)))));

        spaceOptions = DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(
                space.get(ISpace.SPACEID));

        sourceFolderTextField.setText(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
        fileCountTextField.setText(DesktopApp.getInstance().getService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID)).get(IFile.FILESCOUNT));

        // Members, space and direction filter are all set before the reports refresh; the owner
        // sees sent items, others received ones.
        reportsController.setDevicesComboBox(DesktopApp.getInstance().getService()
                .getSpaceService().getMembers(space.get(ISpace.SPACEID)), true);
        reportsController.setSpace(space);
        if (space.get(ISpace.OWNER).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())) {
            reportsController.setFilterSent();
        } else {
            reportsController.setFilterReceived();
        }
        reportsController.refresh();

    }

    @Override
    public void onDestroy(Object data) {

    }

    @FXML
    private void handleSyncButtonClicked(MouseEvent event) {
        try {
            // Sync
            DesktopApp.getInstance().getShareService().sync(space.get(ISpace.SPACEID));
            DesktopApp.showPopup(RB.getString("syncview.label.sync"));

        } catch (Exception ex) {
            ex.printStackTrace();
            // Some exceptions carry no message, so the warning falls back to the exception's
            // toString.
            DesktopApp.showWarning(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    @FXML
    private void handleEditButtonClicked(MouseEvent event) {
        // Only the owner, compared case-insensitively with the local user's ID, may open the edit
        // view, which receives this same map.
        if (space.get(ISpace.OWNER).equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())) {
            // Share Edit
            DesktopApp.showMainCenter(DesktopApp.shareEditFxml, space);
        } else {
            DesktopApp.showWarning(RB.getString("syncview.warning.edit"));
        }
    }

    @FXML
    private void handleDeleteButtonClicked(MouseEvent event) {
        DesktopApp.deleteSpace2(space, DesktopApp.getInstance().outboxView(), true);
    }

    @FXML
    private void handleSourceDestinationFolderClicked(MouseEvent event) {
        // Relies on spaceOptions loaded by refresh; the stored source path becomes a file URI for
        // the browser.
        DesktopApp.openBrowser(new File(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)).toURI());
    }

    @FXML
    public void copyLink(MouseEvent event) {
        // The link is fetched again instead of being read from the hyperlink, then placed on the
        // system clipboard through AWT.
        String link = DesktopApp.getInstance().getShareService().
                getLink(space.get(ISpace.SPACEID));
        StringSelection stringSelection = new StringSelection(link);
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection, null);
        DesktopApp.showPopup(RB.getString("messagerec.link.copied"));
    }

    private void openHyperlink(final String urlAddress) {
        // A malformed address throws URISyntaxException, which is printed, and finally restores
        // the cursor either way.
        try {
            DesktopApp.showWaitCursor();
            DesktopApp.openBrowser(new URI(urlAddress));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DesktopApp.showDefaultCursor();
        }
    }
}
