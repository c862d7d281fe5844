/*
 * Runs the title bar of an open chat: it shows the space's DESCRIPTION and connects five menu
 * items to chat actions. initialize runs when the FXML loads and attaches handler fields. Each
 * handler calls one private action with a null event: delete with confirmation, edit members in a
 * dialog, mark all messages read, open the chat's download folder, or leave the chat. The actions
 * read the chat map stored by onCreate, so onCreate must run before any item is chosen. onDestroy
 * detaches the handlers, clears the map and drops the callback.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

import resources.RB;

/**
 * FXML Controller class
 */
public class ChatNavbarController implements Lifecycle, Initializable {
	@FXML
	private Label name;

	/**
	 * The same map object passed to onCreate; the cast makes no copy.
	 */
	Map<String, String> chat;
	private ICallback<ViewEventType, Object> callback;
	@FXML
	private BorderPane appBarPane;
	@FXML
	private MenuItem delete;
	@FXML
	private MenuItem editMembers;
	@FXML
	private MenuItem markAllRead;
	@FXML
	private MenuItem viewFiles;
	@FXML
	private MenuItem leaveChat;

	/**
	 * @return the editMembers menu item
	 */
	public javafx.scene.control.MenuItem getEditMembers() {
		return editMembers;
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// The handler fields are set by their initializers at construction, so they are non-null
		// when this runs after FXML injection.
		delete.setOnAction(handleEventDelete);
		editMembers.setOnAction(handleEventEdit);
		markAllRead.setOnAction(handleEventMarkAllRead);
		viewFiles.setOnAction(handleEventOpenFiles);
		leaveChat.setOnAction(handleEventLeaveChat);

	}

	@Override
	public void onDestroy(Object data) {
		delete.setOnAction(null);
		editMembers.setOnAction(null);
		markAllRead.setOnAction(null);
		viewFiles.setOnAction(null);
		leaveChat.setOnAction(null);
		callback = null;
		if (chat != null) {
			// Since chat is the caller's own map, this empties it for every other holder too.
			chat.clear();
		}
		chat = null;

	}

	/**
	 * Each handler ignores its event and forwards null; the actions never read it.
	 */
	EventHandler<ActionEvent> handleEventDelete = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			handleDelete(null);
		}

		private void runDelete() {
			ChatNavbarController.this.handleDelete(null);
		}
	};

	EventHandler<ActionEvent> handleEventEdit = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			handleEditMembers(null);
		}

		private void runEditMembers() {
			ChatNavbarController.this.handleEditMembers(null);
		}
	};

	EventHandler<ActionEvent> handleEventMarkAllRead = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			handleMarkAllRead(null);
		}

		private void runMarkAllRead() {
			ChatNavbarController.this.handleMarkAllRead(null);
		}
	};

	EventHandler<ActionEvent> handleEventOpenFiles = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			handleOpenFilesView(null);
		}

		private void runOpenFiles() {
			ChatNavbarController.this.handleOpenFilesView(null);
		}
	};

	EventHandler<ActionEvent> handleEventLeaveChat = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			handleLeaveChat(null);
		}

		private void runLeaveChat() {
			ChatNavbarController.this.handleLeaveChat(null);
		}
	};

	private void handleClear(ActionEvent event) {
		if (this.callback != null) {
			this.callback.handleEvent(ViewEventType.CHAT_CLEARED, "");
		}
	}

	@Override
	public void onCreate(Object data) {
		chat = Map.class.cast(data);

		// refresh ignores its argument and reads the stored chat, so it must come after the
		// assignment above.
		refresh(data);
	}

	@Override
	public void refresh(Object data) {
		// update only the name label
		((Label) this.name).setText(chat.get(ISpace.DESCRIPTION));
	}

	public void setCallBack(ICallback<ViewEventType, Object> callback) {
		this.callback = callback;
	}

	private void handleDelete(ActionEvent event) {

		// The prompt is the localized text plus the quoted subject and "?", so a subject Team
		// gives ...'Team'?.
		boolean delete = DesktopApp.confirm(RB.getString("eldanex.delete.confirm") + "'" + chat.get(ISpace.SUBJECT) + "'?");
		if (delete) {
			DesktopApp.getInstance();
			// This call is outside any try: if deleteChat fails, the exception leaves the handler
			// and the chats view is not shown.
			DesktopApp.getService().getChatService().deleteChat(chat.get(ISpace.SPACEID));

			Map<String, String> pMap = new HashMap<>();
			pMap.put(ISpace.SUBJECT, RB.getString("chatcontroller.navbaroptions.popup.delsubject"));
			pMap.put(ISpace.DESCRIPTION, RB.getString("chatcontroller.navbaroptions.popup.deldes1") + chat.get(ISpace.SUBJECT) + RB.getString("chatcontroller.navbaroptions.popup.deldes2"));
			// The chats view receives pMap as its data, carrying a localized subject and a
			// description built around the deleted chat's subject.
			DesktopApp.showMainCenter(DesktopApp.chatsFxml, pMap);
		}

	}

	private void handleEditMembers(ActionEvent event) {
		DesktopApp.showDialogFxml(RB.getString("chatcontroller.navbaroptions.editmembers"), "", DesktopApp.chatEditMembersFxml, chat, false);

		if (this.callback != null) {
			// REFRESH is sent once showDialogFxml returns, even when no member changed.
			callback.handleEvent(ViewEventType.REFRESH, "");
		}
	}

	private void handleMarkAllRead(ActionEvent event) {
		try {

			DesktopApp.getInstance();
			DesktopApp.getService().getChatService().setMessagesRead(chat.get(ISpace.SPACEID), (byte) 1);
			// On failure no popup is shown; an error is shown instead.
			DesktopApp.showPopup(RB.getString("chatcontroller.navbaroptions.popup.markallread"));
		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}

	}

	void handleOpenFilesView(ActionEvent ea) {
		try {

			DesktopApp.getInstance();
			// The folder comes from owner, subject and space id, and its file: URI is handed to
			// openBrowser.
			File spaceFolder = DesktopApp.getService().getDownloadService().getDownloadSpaceFolder(
					((String) this.chat.get(ISpace.OWNER)),
					((String) this.chat.get(ISpace.SUBJECT)),
					((String) this.chat.get(ISpace.SPACEID)));

			DesktopApp.openBrowser(spaceFolder.toURI());

		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}
	}

	void handleLeaveChat(ActionEvent ea) {
		try {

			DesktopApp.getInstance();
			// Only the service is called; no callback event or view change follows here.
			DesktopApp.getService().getChatService().leaveChat(this.chat.get(ISpace.SPACEID));

		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}
	}
}
