/*
 * Shows one sent message. On creation it fills the header, time, HTML description, members, web
 * pickup link and short code, and sets up an embedded reports panel for this space. File names
 * load on a background SentFilesLoadTask, which sets rcvd_files and the counters here, posts clear
 * and add runnables to the FX thread, then refreshes the reports. isRefreshing allows one load at
 * a time, and FILESENT events start reloads until onDestroy unsubscribes.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.apps.app.contacts.MembersController;
import com.eldanex.apps.app.reports.ReportsController;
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
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebView;

import resources.RB;

public class MessageSentViewController implements Lifecycle, Initializable {

	/**
	 * Item list behind filelist; the load task's runnables clear it and append file names to it on
	 * the FX thread.
	 */
	ObservableList container;
	/**
	 * File maps from the latest load, in list-row order, so fileClick can index them by the
	 * selected row.
	 */
	List<Map<String, String>> rcvd_files;
	public IService service;
	Map<String, String> space;
	String spaceid;
	/**
	 * Expected file total, from the files service when available, otherwise the fetched list size.
	 */
	int countTotalFiles = 0;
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
	ReportsController reportsController;

	@FXML
	Label codeLabel;

	@FXML
	Hyperlink hyperLink;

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
	private Label reportslabel;

	@FXML
	private GridPane mesgGridPane;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Runs after the FXML fields are injected; only the help page is set here.
		headerController.setHelpPage("messages-help/sent-message/");
	}

	@Override
	public void onCreate(Object event) {
		try {
			service = DesktopApp.getService();
			space = (Map<String, String>) event;
			spaceid = space.get(ISpace.SPACEID);
			String subject = space.get(ISpace.SUBJECT);
			spaceType = Byte.parseByte(space.get(ISpace.TYPE));

			headerController.setHeaderGreen(subject);
			// MODIFIED holds epoch milliseconds as a decimal string.
			String time = TimeUtil.getSimpleTime(new Date(Long.valueOf(space.get(ISpace.MODIFIED)).longValue()));
			// JavaScript is disabled before the description HTML loads, so scripts in it do not
			// run.
			webview.getEngine().setJavaScriptEnabled(false);
			webview.getEngine().loadContent(space.get(ISpace.DESCRIPTION), "text/html");
			timelabel.setText(time);
			container = filelist.getItems();
			try {
				DesktopApp.getInstance();
				// If this call fails, totalCountfound stays false and the load task uses the
				// fetched list size.
				countTotalFiles = DesktopApp.getService().getFilesService().getFilesCountTotal(spaceid);
				totalCountfound = true;
			} catch (Exception ex) {

			}
			filescount.setText(countActualReceived + " file(s)");
			membersController.refresh(space);
			String link = service.getSpaceService().getWebPickupURL(spaceid);
			hyperLink.setText(link);
			// Clicking opens whatever text the hyperlink shows when clicked.
			hyperLink.setOnAction((ActionEvent e) -> {
				openHyperlink(hyperLink.getText());
			});
			// Shows the space option stored under UID_SHORT.
			codeLabel.setText(service.getSpaceService().getSpaceOption(spaceid, "UID_SHORT"));
			DesktopApp.getInstance();
			List<Map<String, String>> maps = DesktopApp.getService().getSpaceService().getMembers(space.get(ISpace.SPACEID));
			// With no members, the reports panel and its label are hidden, though the panel is
			// still configured below.
			if (maps.isEmpty()) {
				reportsController.reportsBorderPane.setVisible(false);
				reportslabel.setVisible(false);
			}
			// Limits the reports to this space's sent entries and drops the type filter and
			// subject column.
			reportsController.setDevicesComboBox(maps, false);
			reportsController.setSpace(space);
			reportsController.setFilterSent();
			reportsController.removeTypeFilter();
			reportsController.removeSubjectColumn();
			refresh();
		} catch (Exception ex) {

		}
		// Each sent-file event starts another reload through the shared callback.
		EventService.subscribe(IEvent.EVENT.FILESENT, callback);
	}

	@Override
	public void onDestroy(Object event) {
		EventService.unSubscribe(IEvent.EVENT.FILESENT, callback);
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
		// A refresh asked for while a load is running is dropped; the load task resets the flag in
		// its finally block.
		if (!isRefreshing.compareAndSet(false, true)) {
			return;
		}
		Task loadFileTask = new SentFilesLoadTask(this); // Load files in the background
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
	 * Opens the space's download folder as given, with no fallback to a parent folder when it is
	 * missing.
	 */
	public void openFolder() {
		File file = service.getDownloadService().getDownloadSpaceFolder(space.get(ISpace.OWNER), space.get(ISpace.SUBJECT), spaceid);
		DesktopApp.openBrowser(file.toURI());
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
	public void copyLink(MouseEvent event) {
		String url = service.getSpaceService().getWebPickupURL(spaceid);
		StringSelection stringSelection = new StringSelection(url);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
		DesktopApp.showPopup(RB.getString("messagerec.link.copied"));
	}

	@FXML
	private void copyCode(MouseEvent event) {
		try {
			String code = service.getSpaceService().getWebPickupEmbedCode(spaceid);
			StringSelection stringSelection = new StringSelection(code);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
			DesktopApp.showPopup("Embed code copied to clipboard. Use paste to get it.");
			return;
		} catch (Exception ex) {
			DesktopApp.showError("Failed to copy code because " + ex.getMessage());
		}

	}

	@FXML
	private void deleteMessage(MouseEvent event) {
		// Deletes this space, passing the outbox view and true to deleteSpace2.
		DesktopApp.deleteSpace2(space, DesktopApp.getInstance().outboxView(), true);
	}

	@FXML
	private void handleForwardClicked(MouseEvent event) {
		DesktopApp.showMainCenter(DesktopApp.messageNewFxml, space);
	}

	private void openHyperlink(String hyperLink) {
		// The wait cursor is reset in finally even when the URI is malformed or the browser call
		// throws.
		try {
			DesktopApp.showWaitCursor();
			DesktopApp.openBrowser(new URI(hyperLink));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DesktopApp.showDefaultCursor();
		}
	}
}
