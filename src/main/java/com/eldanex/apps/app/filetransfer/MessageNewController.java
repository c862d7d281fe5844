/*
 * Backs the compose-new-message screen, where the user picks recipients, attaches files, sets
 * delivery options and sends. Recipients can be typed, chosen from a suggestion menu or picked in
 * a contacts dialog. They are kept in selectedDevices, with a matching summary box in
 * contactHBboxes, and updateToText redraws the flow pane after every add or delete. Files are kept
 * in filesMap, keyed by relative path, and refreshContainer rebuilds the list view after each
 * change. Option toggles write view-state preferences that setViewState reads back at the end of
 * initialize, and sendMsg runs validate before _sendMsg builds the file and option maps for the
 * space service.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.ViewStatePrefs;
import com.eldanex.apps.app.contacts.ContactSummaryController;
import com.eldanex.apps.util.file.FileSummaryController;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import resources.RB;

/**
 * onCreate receives the navigation argument that pre-fills the form, while refresh and onDestroy
 * do nothing here.
 */
public class MessageNewController implements Lifecycle, Initializable {

	public IService service;
	/**
	 * Keys are the relative paths produced by FileService.getRelativeFilePathsRecursive. The
	 * insertion order of the LinkedHashMap sets both the order of the list view and the order of
	 * the files sent.
	 */
	public final Map<String, File> filesMap = new LinkedHashMap<String, File>();
	/**
	 * Each map carries USERID and DEVICEID. Entries are removed by a case-insensitive DEVICEID
	 * match, so every entry sharing that ID goes at once.
	 */
	List<Map<String, String>> selectedDevices = new LinkedList<Map<String, String>>();
	/**
	 * Holds one summary box per selectedDevices entry, in the same order, each with its node id
	 * set to the contact's DEVICEID.
	 */
	List<HBox> contactHBboxes = new ArrayList<HBox>();
	/**
	 * Holds the most recent suggestion search results and is overwritten on every nonempty
	 * keystroke.
	 */
	List<Map<String, String>> devices = null;
	/**
	 * Serves as the insertion index while updateToText rebuilds the pane, ending equal to the
	 * number of boxes.
	 */
	int hbposition = 0;
	ObservableList contactsObservableList;
	final FileChooser fileChooser = new FileChooser();
	ObservableList filesListViewContainer;
	/**
	 * The suggestion popup attached to toTextField, refilled by createContextMenu.
	 */
	final ContextMenu contextMenu = new ContextMenu();
	IPreferencesService prefService;

	@FXML
	HeaderController headerController;

	@FXML
	private TextField toTextField;
	@FXML
	private FlowPane addedContactsFlowPane;

	@FXML
	private TextField subjectfield;

	@FXML
	private TextArea commentTextArea;

	@FXML
	private ListView<?> filesContainer;

	@FXML
	private RadioButton binfersecureradio, binferinsecureradio;

	@FXML
	private CheckBox enableWebpickCheck, skinnycheck, timestampCheck;

	@FXML
	private PasswordField passwordText;

	@FXML
	private Label toLabel, subjectLabel, commentLabel, filesLabel,
			optionsLabel;
	
	@FXML
	private TitledPane delmetLabel, optionshboxLabel, securityLabel;

	/**
	 * prefService must be set before setViewState runs at the end, because that method and the
	 * option handlers read and write preferences through it.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		headerController.setHeader(RB.getString("messagenew.label.head"));
		headerController.setHelpPage(
				"file-sharing-help/sending-a-secure-eldanex-message/");
		service = DesktopApp.getService();
		prefService = service.getPreferencesService();

		filesListViewContainer = filesContainer.getItems();
		// This placeholder label stays until the first refreshContainer or cancelFiles clears the
		// items.
		filesListViewContainer.add(new Label(RB.getString("messagenew.prompttext.files")));

		toTextField.setContextMenu(contextMenu);
		toTextField.setUserData(this);
		// Every text change hides the menu first. Clearing the text, as addContact does, therefore
		// only hides it, while nonempty text rebuilds and reopens it below the field.
		toTextField.textProperty().addListener((observable, oldValue,
				newValue) -> {
				contextMenu.hide();
				if (!newValue.isEmpty()) {
					createContextMenu(newValue);
					contextMenu.show(toTextField, Side.BOTTOM, 0, 0);
				}
		});
		// A drag is accepted only when it carries files and does not start in this list.
		filesContainer.setOnDragOver(new EventHandler<DragEvent>() {
			private void acceptFileDrag(DragEvent event){
				if (event.getGestureSource() != filesContainer && event.getDragboard().hasFiles()) {
		            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		        }
		        event.consume();
			}
	        @Override
	        public void handle(DragEvent event) {
				acceptFileDrag(event);

	        }
	    
	    });
		// Dropped files go through add. setDropCompleted reports to the drag source whether any
		// files were taken.
		filesContainer.setOnDragDropped(new EventHandler<DragEvent>() {
			private void handleFileDrop(DragEvent event){
				boolean success = false;
		        Dragboard db = event.getDragboard();
		        if (db.hasFiles()) {
		            add(db.getFiles());
		            success = true;                    
		        }
		        event.setDropCompleted(success);
		        event.consume();
			}
	        @Override
	        public void handle(DragEvent event) {
				handleFileDrop(event);
	        }
	    
	    });
		// When the field loses focus, whatever was typed is turned into recipients.
		toTextField.focusedProperty().addListener(new ChangeListener<Boolean>(){
		private void handleFocusLost(Boolean focused){
			if (!focused) {
			       addTypedContacts();

				}	
		}
        @Override
        public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
			handleFocusLost(newPropertyValue);
        }
    });

		// Only ticking the box runs the size check. That check can untick the box again, which
		// fires this listener with false and does nothing.
		enableWebpickCheck.selectedProperty()
				.addListener(new ChangeListener<Boolean>() {
					private void handleWebpickToggled(Boolean webpick){
						if (webpick){
							try {
								validateSize();
							} catch (Exception e) {
								DesktopApp.showPopup(e.getMessage());
							}						
						}
					}
					@Override
					public void changed(
							ObservableValue<? extends Boolean> arg0,
							Boolean oldPropertyValue, Boolean newPropertyValue) {
						handleWebpickToggled(newPropertyValue);
					}
				});
		setViewState();

	}

	/**
	 * The dialog is handed selectedDevices itself. Boxes are rebuilt from whatever the list holds
	 * once the call returns.
	 */
	@FXML
	public void showSelectContactsView() {
		DesktopApp.showDialogFxml(
				RB.getString("messagenew.prompt.selectcontacts"), "",
				DesktopApp.contactsViewFxml, selectedDevices,
				true);
		contactHBboxes.clear();
		for (Map<String, String> ca : selectedDevices) {
			contactHBboxes.add(createContactHBox(ca));
		}
		updateToText();
	}

	/**
	 * Empties the typed text and the pane, then re-adds the boxes in list order.
	 */
	public void updateToText() {
		toTextField.setText("");
		hbposition = 0;
		addedContactsFlowPane.getChildren().clear();
		for (HBox n : contactHBboxes) {
			addedContactsFlowPane.getChildren().add(hbposition, n);
			hbposition++;
		}
	}

	public boolean isValidmail(String email) {
		String emailRegex =
				"^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@"
						+ "(?:[a-zA-Z0-9-]+\\.)+[a-z"
						+ "A-Z]{2,7}$";
		Pattern pat = Pattern.compile(emailRegex);
		if (email == null)
			return false;
		return pat.matcher(email).matches();
	}

	@FXML
	public void addTypedContacts() {
		String[] contacts = toTextField.getText().split(",|;|\\s+");
		for (String contact : contacts) {
			if (isValidmail(contact)) {
				Map<String, String> device = new HashMap<String, String>();
				device.put(IUser.USERID, contact);
				// Typed addresses all get the device ID "default". They are not checked against
				// existing selections.
				device.put(IUser.DEVICEID, "default");
				addContact(device);
			}
		}
	}

	/**
	 * Searches contacts with no result limit. Only devices whose user has a full name get a menu
	 * item, labelled with the user and device name. Choosing an item adds that same search-result
	 * map as a recipient.
	 */
	public void createContextMenu(String searchcontact) {
		contextMenu.setOnShowing(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent e) {
			}
		});
		contextMenu.setOnShown(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent e) {
			}
		});
		devices = DesktopApp.getService().getContactsService()
				.getDevices(searchcontact, Integer.MAX_VALUE, true);

		contactsObservableList = contextMenu.getItems();
		contactsObservableList.clear();

		for (Map<String, String> d : devices) {

			String fullname = DesktopApp.getService().getContactsService()
					.getFullName(d.get(IUser.USERID));

			String usernamedevicename = DesktopApp.getService()
					.getContactsService().getUserNameDeviceName(
							d.get(IUser.USERID), d.get(IUser.DEVICEID));

			if (fullname != null) {
				final MenuItem i = new MenuItem(usernamedevicename);
				i.setOnAction(new EventHandler<ActionEvent>() {
					private void addSelectedContact() {
						addContact(d);
					}

					@Override
					public void handle(ActionEvent event) {
						addSelectedContact();
					}
				});
				contactsObservableList.add(i);
			}

		}
	}

	/**
	 * Loads the contact summary view with the contact as its data. The node id is set to DEVICEID
	 * so that deleteContact can find it. Any failure while wiring the callback is ignored and the
	 * parent is still returned, cast to HBox.
	 */
	public HBox createContactHBox(Map<String, String> contact) {
		FxmlViewHolder iview = DesktopApp
				.loadViewWithController(DesktopApp.contactSummaryFxml, contact);
		try {
			iview.parent.setId(contact.get(IUser.DEVICEID));
			((ContactSummaryController) ContactSummaryController.class.cast(iview.controller))
					.setCallBack(contactCallback);
		} catch (Exception e) {
		}
		return (HBox) iview.parent;
	}

	/**
	 * A REMOVED event carries the contact map, whose DEVICEID is passed to deleteContact. Other
	 * event types are ignored.
	 */
	private ICallback<ViewEventType, Object> contactCallback =
			new ICallback<ViewEventType, Object>() {
				private void handleContactRemoved(ViewEventType eventType, Object contact){
					if (eventType == ViewEventType.REMOVED) {
						deleteContact((Map.class.cast(contact)).get(IUser.DEVICEID).toString());
					}
				}
				@Override
				public void handleEvent(ViewEventType eventType, Object contact) {
					handleContactRemoved(eventType, contact);
				}
			};

	/**
	 * Matching by device ID means removing one typed address removes every typed address, since
	 * they all share "default".
	 */
	public void deleteContact(String contact) {
		contactHBboxes.removeIf(contactbox -> contactbox.getId()
				.equalsIgnoreCase(contact));
		selectedDevices.removeIf(device -> (device.get(IUser.DEVICEID))
				.equalsIgnoreCase(contact));
		updateToText();
	}

	/**
	 * Order matters: the model list and box are added before updateToText redraws, and clearing
	 * the text afterwards hides the suggestion menu.
	 */
	public void addContact(Map<String, String> contact) {
		selectedDevices.add(contact);
		contactHBboxes.add(createContactHBox(contact));
		updateToText();
		toTextField.setText("");
	}

	/**
	 * Expands each file or directory recursively into filesMap. A relative path already present is
	 * overwritten rather than duplicated.
	 */
	public void add(List<File> filesList) {
		for (File file : filesList) {
			FileService.getRelativeFilePathsRecursive("", file, filesMap);
		}
		refreshContainer();
	}

	/**
	 * Clearing the items also drops the placeholder label. A file whose summary view fails to load
	 * is logged and left out of the list, but stays in filesMap.
	 */
	public void refreshContainer() {
		filesListViewContainer = filesContainer.getItems();
		filesListViewContainer.clear();
		for (File file : filesMap.values()) {
			try {
				FxmlViewHolder view = DesktopApp.loadViewWithController(
						DesktopApp.fileSummaryFxml, file);
				((FileSummaryController) view.controller)
						.setCallBack(fileCallBack);
				filesListViewContainer.add(view.parent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A REMOVED event from a file summary view removes that file from the selection.
	 */
	ICallback<ViewEventType, File> fileCallBack = new ICallback<ViewEventType, File>() {
		private void handleRemovedFile(ViewEventType eventType, File file){
				if (eventType == ViewEventType.REMOVED) {
					removeFile(file);
				}
				
		}
		public void handleEvent(ViewEventType eventType, File file) {
			handleRemovedFile(eventType, file);	
		}

	};

	/**
	 * Removes only the first map value equal to the target, then redraws the list.
	 */
	public void removeFile(File target) {
		for (Iterator<File> iterator = filesMap.values().iterator(); iterator
				.hasNext();) {
			File file = iterator.next();
			if (file.equals(target)) {
				iterator.remove();
				break;
			}

		}
		refreshContainer();
	}

	@FXML
	public void addFilesButton() {
		List<File> files = fileChooser
				.showOpenMultipleDialog(DesktopApp.getPrimaryStage());
		// the chooser returns null when the dialog is cancelled
		if (files != null) {
			add(files);
		}
	}

	/**
	 * Clears both the view and the map. The placeholder label is not put back.
	 */
	@FXML
	public void cancelFiles() {
		filesListViewContainer.clear();
		filesMap.clear();
	}


	/**
	 * Discards attached files, then returns to the inbox view.
	 */
	@FXML
	public void cancel() {
		filesListViewContainer.clear();
		filesMap.clear();
		DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
	}

	/**
	 * Forces the secure option on and the open option off, then stores the choice that
	 * setViewState restores next time.
	 */
	@FXML
	public void radiochanged() {
		binferinsecureradio.setSelected(false);
		binfersecureradio.setSelected(true);
		prefService.setPref("VIEW_STATE_NEW_MESSAGE_OPTIONS_DELIVERY_TYPE",
				"NEW_MESSAGE_OPTIONS_DELIVERY_TYPE_SECURE");
	}

	/**
	 * Mirror of radiochanged, selecting the open option and storing the OPEN value.
	 */
	@FXML
	public void radiochanged1() {
		binferinsecureradio.setSelected(true);
		binfersecureradio.setSelected(false);
		prefService.setPref("VIEW_STATE_NEW_MESSAGE_OPTIONS_DELIVERY_TYPE",
				"NEW_MESSAGE_OPTIONS_DELIVERY_TYPE_OPEN");
	}

	/**
	 * Stores "true" or "false", which setViewState reads back through getBooleanPref.
	 */
	@FXML
	public void webPickupCheckboxChange() {
		if (enableWebpickCheck.isSelected()) {
			prefService.setPref("VIEW_STATE_NEW_MESSAGE_OPTIONS_WEB_PICKUP",
					Boolean.TRUE.toString());
		} else {
			prefService.setPref("VIEW_STATE_NEW_MESSAGE_OPTIONS_WEB_PICKUP",
					Boolean.FALSE.toString());
		}
	}

	@FXML
	public void skinnyModeCheckboxChange() {
		if (skinnycheck.isSelected()) {
			prefService.setPref(
					"VIEW_STATE_NEW_MESSAGE_OPTIONS_SKINNY_MODE",
					Boolean.TRUE.toString());
		} else {
			prefService.setPref(
					"VIEW_STATE_NEW_MESSAGE_OPTIONS_SKINNY_MODE",
					Boolean.FALSE.toString());
		}
	}

	/**
	 * The wait cursor is always reset in finally, even when validation or sending throws.
	 */
	@FXML
	public void sendMsg() {
		try {
			DesktopApp.showWaitCursor();
			validate();
			_sendMsg();
		} catch (Exception ex) {
			String msg = ex.getMessage();
			// A message containing "File corrupted" triggers the database recovery prompt. Every
			// other failure is shown as its message, or as the exception text when the message is
			// null.
			if (msg != null && msg.contains("File corrupted")) {
				boolean delete = DesktopApp.confirm("Sorry, the database has been corrupted! \n\nPlease delete the database file \"eldanex5.h2\" file that will open in a window after you click OK \n\nEldanex will close now, You can open it again after you delete the file.");
				if (delete) {
					try {
						// the database folder is derived from the download directory path
						String DBdir = DesktopApp.getService().getDownloadService().getDownloadDir().getAbsolutePath();
						// Drops the last four characters of the download directory path and
						// appends the system folder and the user's own ID. A path shorter than
						// four characters throws here and reaches the error dialog below.
						String path = DBdir.substring(0, DBdir.length() - 4)
								+ "System\\Binfer\\"
								+ DesktopApp.getService().getUserService().getSelfID();

						File f = new File(path);
						DesktopApp.openBrowser(f.toURI());
						// The persistence service is closed before the process exits with status
						// 1.
						DesktopApp.getService().getPersistenceService().close();
						System.exit(1);
					} catch (Exception e) {
						DesktopApp.showError("Unable to find database \n\nContact Eldanex Support");
					}
				}
			} else {
				DesktopApp.showError(msg != null ? msg : ex.toString());
			}
		} finally {
			DesktopApp.showDefaultCursor();
		}
	}

	/**
	 * Works on a copy of selectedDevices, so later edits to the form do not change the list handed
	 * to the space service.
	 */
	private void _sendMsg() throws Exception {
		List<Map<String, String>> devices =
				new LinkedList<Map<String, String>>();

		 for (Map<String, String> d : selectedDevices) {
		 devices.add(d);
		 }
		 
		// All option values are passed as strings, with booleans written as "true" or "false".
		Map<String, String> spaceoptions = new HashMap<String, String>();
		spaceoptions.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW,
				Boolean.toString(enableWebpickCheck.isSelected()));
		spaceoptions.put(ISpace.SPACE_OPTION_WEBPICKUP_SKINNY,
				Boolean.toString(skinnycheck.isSelected()));
		spaceoptions.put(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD,
				passwordText.getText());
		spaceoptions.put(ISpace.SPACE_OPTION_EMAILCOPYSELF,
				passwordText.getText());
		spaceoptions.put(ISpace.SPACE_OPTION_SECURE,
				Boolean.toString(binfersecureradio.isSelected()));
		spaceoptions.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP,
				Boolean.toString(timestampCheck.isSelected()));

		// Any unreadable file aborts the whole send before a space is created.
		List<Map<String, String>> files = new LinkedList<Map<String, String>>();
		for (String relativePath : filesMap.keySet()) {
			File file = filesMap.get(relativePath);
			if (!file.canRead()) {
				throw new Exception("Unable to read file '"
						+ file.getAbsolutePath() + "'");
			}
			Map<String, String> m = new HashMap<String, String>();
			m.put(IFile.FILENAME, relativePath);
			m.put(IFile.URI, file.getAbsolutePath());
			m.put(IFile.SIZE, Long.toString(file.length()));
			m.put(IFile.MODIFIED, Long.toString(file.lastModified()));
			m.put(IFile.CREATED, Long.toString(FileService.getFileCreationTime(file)));
			// nameUUIDFromBytes gives a name-based (MD5) UUID, so the same absolute path always
			// yields the same FILEID. That is what lets isPendingSend recognise a file already
			// queued.
			m.put(IFile.FILEID, UUID
					.nameUUIDFromBytes((file.getAbsolutePath().getBytes()))
					.toString());
			m.put(IFile.OWNER, service.getUserService().getSelfID());
			files.add(m);
			// The send is refused if this file is still pending for any selected recipient and
			// device.
			for (Map<String, String> ud : devices) {
				if (service.getFilesService().isPendingSend(m.get(IFile.FILEID),
						ud.get(IUser.USERID), ud.get(IUser.DEVICEID))) {
					throw new Exception(file.getName() + " is pending send for "
							+ service.getContactsService()
									.getFirstName(ud.get(IUser.USERID)));
				}
			}
		}
		// With no files, the user is asked only when the DISPLAYNOFILESWARN preference is "true"
		// (the default). Declining returns without sending, and a "false" preference sends with no
		// prompt.
		if (files.isEmpty()) {
			boolean show = Boolean.parseBoolean(DesktopApp.getService().getPreferencesService().
					getPref(ViewStatePrefs.DISPLAYNOFILESWARN,
					"true"));
			if (show) {
				boolean send = DesktopApp.confirm(
						"You have not added any files!\nDo you want to send a message without any files?");
				if (!send)
					return;
			}
		}

		// The space is created synchronously. The returned map supplies SPACEID for the background
		// fetch and is the data for the sent view.
		Map<String, String> space = service.getSpaceService().addSpaceMessage(subjectfield.getText(), commentTextArea.getText(), devices, files, spaceoptions);
		// Builds the space XML off the UI thread, ignoring any failure, while the screen switches
		// to the sent view at once.
		new Thread() {
			public void run() {
				try {
					service.getSpaceService().getSpaceAsXML(space.get(ISpace.SPACEID), true);
				} catch (Exception e) {
				}
			}
		}.start();
		DesktopApp.showMainCenter(DesktopApp.messageSentViewFxml, space);
		DesktopApp.showPopup(RB.getString("messagenew.popup.newmessage"));
	}

	/**
	 * A Map argument pre-fills the form from an existing space: its subject, its description
	 * quoted below a ">>>" line, and its files ordered by MODIFIED. A List argument is treated as
	 * recipient device maps. Each part has its own catch, so a failure leaves earlier fields
	 * filled.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Object obj) {
		try {
			if (obj != null && obj instanceof Map) {
				@SuppressWarnings("rawtypes")
				Map map = (Map) obj;
				subjectfield.setText((String) map.get(ISpace.SUBJECT));

				try {
					commentTextArea.setText("\n>>>\n" + (String) map.get(ISpace.DESCRIPTION));
				} catch (Exception e) {
				}
				try {
					List files = new LinkedList<File>();

					for (Map<String, String> m : service.getFilesService().getFiles(
							(String) map.get(ISpace.SPACEID),
							IFile.MODIFIED, true)) {
						try {
							files.add(new File((String) m.get(IFile.URI)));
						} catch (Exception e) {
						}
					}
					add(files);
					refreshContainer();
				} catch (Exception e) {
				}
			} else if (obj instanceof List) {
				@SuppressWarnings("rawtypes")
				List list = (List) obj;
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = list.iterator(); iterator.hasNext();) {
					Map<String, String> dev = (Map<String, String>) iterator.next();
					addContact(dev);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void refresh(Object o) {

	}

	@Override
	public void onDestroy(Object p) {

	}

	/**
	 * The subject must be non-empty. More than four recipients needs a paid license: five on an
	 * unpaid license fails, while four passes.
	 */
	private void validate() throws Exception {
		if (subjectfield.getText() == null || subjectfield.getText().isEmpty()) {
			throw new Exception(RB.getString("messagenew.error.subject"));
		}
		if (selectedDevices.size() > 4 && !DesktopApp.getService().getLicenseService().isAnyLicensePaid()) {
			throw new Exception(RB.getString("messagenew.error.license1")+ 4 + RB.getString("messagenew.error.license2"));
		}

	}

	/**
	 * Adds up the lengths of all files and ignores any that throw. Above 4294967296 bytes (2^32)
	 * web pickup is unticked and the limit is shown in friendly units.
	 */
	final void validateSize() throws Exception {
		long totalSize = 0;
		for (File file : filesMap.values()) {
			try {
				totalSize += file.length();
			} catch (Exception e) {
			}
		}
		if (totalSize > 4294967296L) {
			enableWebpickCheck.setSelected(false);
			DesktopApp.showPopup(RB.getString("messagenew.error.webpickupsize1")
			+ IOService.bytesToFriendlyString(4294967296L)
					+ RB.getString("messagenew.error.webpickupsize2"));
		} 
	}

	/**
	 * With no stored delivery type the secure option is chosen. An unrecognised stored value
	 * leaves both radios as loaded. Skinny mode and web pickup default to true, and ticking web
	 * pickup here runs validateSize over the still-empty filesMap, which totals 0. Any exception
	 * is swallowed, leaving whatever was already set.
	 */
	private void setViewState() {
		try {
			String deliveryType = prefService.getPref(
					"VIEW_STATE_NEW_MESSAGE_OPTIONS_DELIVERY_TYPE", null);
			Boolean isskinny = prefService.getBooleanPref(
					"VIEW_STATE_NEW_MESSAGE_OPTIONS_SKINNY_MODE", true);
			Boolean iswebpickup = prefService.getBooleanPref(
					"VIEW_STATE_NEW_MESSAGE_OPTIONS_WEB_PICKUP", true);

			if (deliveryType != null) {
				if (deliveryType.equalsIgnoreCase(
						"NEW_MESSAGE_OPTIONS_DELIVERY_TYPE_OPEN")) {
					binferinsecureradio.setSelected(true);
				} else if (deliveryType.equalsIgnoreCase(
						"NEW_MESSAGE_OPTIONS_DELIVERY_TYPE_SECURE")) {
					binfersecureradio.setSelected(true);
				}
			} else {
				binfersecureradio.setSelected(true);
			}

			if (isskinny) {
				skinnycheck.setSelected(true);
			} else {
				skinnycheck.setSelected(false);
			}

			if (iswebpickup) {
				enableWebpickCheck.setSelected(true);
			} else {
				enableWebpickCheck.setSelected(false);
			}
		} catch (Exception e) {
		}

	}
}
