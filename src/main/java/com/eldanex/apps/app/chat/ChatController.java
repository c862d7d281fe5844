/*
 * Drives one open chat: onCreate wires the navbar, quick-message and members child controllers to
 * a shared ViewEventCallback, subscribes a SystemEventCallback to message and transfer-end events,
 * and loads the newest page of messages. Each message becomes a loaded item view stored by message
 * id, so repeats only update its delivery tick. Most list work is posted to the FX thread with
 * Platform.runLater, and the order of those posts decides where rows and the load-more button
 * land. onDestroy reverses the setup and nulls the fields, so no method may run after it.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.app.contacts.MembersController;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import resources.RB;

public class ChatController implements Lifecycle, Initializable {

	/**
	 * Raw chat record passed to onCreate; its SPACEID and SUBJECT fill the header and identify the
	 * space.
	 */
	Map<String, String> chat;
	String spaceid;
	/**
	 * Page size for every getMessages call; it is also the row index scrolled to after the
	 * load-more button is added.
	 */
	int pageSize = 50;
	VBox vboxLoad;
	/**
	 * Ids already turned into rows; a repeated message only gets its delivery status refreshed.
	 */
	Collection<String> displayed = new HashSet<String>();
	Map<String /* messageid */, FxmlViewHolder> mesgidToNodeMap = new HashMap<String, FxmlViewHolder>();
	List<Map<String, String>> members;

	@FXML
	MembersController membersController;

	@FXML
	private ChatMessageController chatQMController;

	@FXML
	private ChatNavbarController chatNavbarController;

	@FXML
	private HeaderController headerController;

	@FXML
	ListView<Node> messages;

	@FXML
	private BorderPane borderpane;

	/**
	 * Points the header's help link at the chat help page before any data arrives.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		headerController.setHelpPage("chat-help/create-an-off-the-record-chat/");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Object data) {
		chat = (Map<String, String>) data;
		spaceid = chat.get(ISpace.SPACEID);
		boolean isGroupChat = DesktopApp.getService().getChatService().isGroupChat(spaceid);

		// chat navbar
		chatNavbarController.setCallBack(this.callback);
		chatNavbarController.onCreate(chat);

		// quick chat
		chatQMController.setCallBack(this.callback);
		chatQMController.onCreate(chat);

		// members/participants
		members = DesktopApp.getInstance().getService().getChatService().getMembers(spaceid);
		membersController.setRemoveMembers(true);

		try {
			// A one-to-one chat's header names its first member; with no member left it shows the
			// subject. An exception here skips the subscriptions and the first load below, and is
			// shown.
			if (!isGroupChat && !members.isEmpty()) {
				headerController.setHeader(DesktopApp.getInstance().getService().getContactsService()
						.getFullName(members.get(0).get(IUser.USERID)));
			} else {
				headerController.setHeader(chat.get(ISpace.SUBJECT));
			}

			membersController.refresh(chat);

			// SUBSCRIBE to event service
			EventService.subscribe(IEvent.EVENT.MESSAGE, systemEvents);
			EventService.subscribe(IEvent.EVENT.XFERENDED, systemEvents);

			refresh(null);

			// designate as read
			DesktopApp.getInstance().getService().getSpaceService().setRead(spaceid + "", true);

		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDestroy(Object data) {
		// Unsubscribing comes first so no event reaches a controller whose fields are about to be
		// nulled.
		EventService.unSubscribe(IEvent.EVENT.MESSAGE, systemEvents);
		EventService.unSubscribe(IEvent.EVENT.XFERENDED, systemEvents);

		// Each item view is closed one by one; a failure on one is swallowed so the rest still
		// close.
		for (FxmlViewHolder imageScaler : mesgidToNodeMap.values()) {
			try {
				DesktopApp.closeView(imageScaler.parent);
			} catch (Exception e) {
			}
		}
		if (vboxLoad != null) {
			vboxLoad.getChildren().clear();
		}

		if (chat != null) {
			chat.clear();
		}
		if (mesgidToNodeMap != null) {
			mesgidToNodeMap.clear();
		}
		if (displayed != null) {
			displayed.clear();
		}
		if (messages != null) {
			messages.getItems().clear();
		}

		this.callback = null;
		this.systemEvents = null;
		this.messages = null;
		this.displayed = null;
		this.mesgidToNodeMap = null;
		this.chat = null;
		this.vboxLoad = null;

		// The child controllers are destroyed last, after this controller's state is gone; members
		// gets the caller's data, the others get null.
		this.chatQMController.onDestroy(null);
		this.chatNavbarController.onDestroy(null);
		this.membersController.onDestroy(data);
	}

	@Override
	public void refresh(Object data) {
		// Defers the rebuild to the FX thread, so callers on any thread may use it.
		Platform.runLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	};

	/**
	 * Shared by refresh, refreshDeliveryStatus, loadMessages and isMoreMessages; each call
	 * replaces it with a new query.
	 */
	IPagedResult pagedResult = null;

	@SuppressWarnings("unchecked")
	void refresh() {
		// A full rebuild: rows, node map and displayed ids are all reset before the first page is
		// read.
		messages.getItems().clear();
		mesgidToNodeMap.clear();
		displayed.clear();

		try {
			pagedResult = DesktopApp.getService().getChatService().getMessages(spaceid, IMessage.CREATED, false,
					pageSize);

			List<Map<String, String>> list = pagedResult.next();
			// Reversed so the last entry in the page is appended last and ends at the bottom of
			// the list.
			Collections.reverse(list);
			try {
				for (Map<String, String> map : list) {

					if (map != null && !map.isEmpty()) {
						try {
							displayChatMessage(map);
						} catch (Exception e) {

						}
					}
				}
				// Posted after the row-building runnables, so by the time it runs the node map
				// already counts this page and the button goes above the rows.
				addloadMoreButton();
			} catch (Exception e) {
			}
		} catch (NoNextPageException err) {
			return;
		}
	}

	@SuppressWarnings("unchecked")
	void refreshDeliveryStatus() {
		try {
			pagedResult = DesktopApp.getService().getChatService().getMessages(spaceid, IMessage.CREATED, false,
					pageSize);

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				list = pagedResult.next();
			} catch (Exception err) {
			}
			Collections.reverse(list);
			try {
				for (Map<String, String> map : list) {

					if (map != null && !map.isEmpty()) {
						try {
							setDeliveryStatus(map, mesgidToNodeMap.get(map.get(IMessage.MESGID)));
						} catch (Exception e) {

						}
					}
				}
			} catch (Exception e) {
			}
		} catch (Exception err) {
		}
	}

	ICallback<ViewEventType, Object> callback = new ViewEventCallback(this);

	ICallback<IEvent.EVENT, Object> systemEvents = new SystemEventCallback(this);


	/**
	 * Deletes every message of the space, then rebuilds the now empty list; the wait cursor is
	 * reset even on failure.
	 */
	final void clearMessages() {
		try {
			DesktopApp.showWaitCursor();
			DesktopApp.getService().getChatService().deleteMessages(spaceid);
			refresh(null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DesktopApp.showDefaultCursor();
		}
	}

	public void sendChat(Object params) {
		// Sending runs on a worker thread; each ChatMessage is stored on its own, so one failure
		// shows an error and the rest still go out.
		Task task = new Task() {

			@Override
			@SuppressWarnings("unchecked")
			protected Object call() throws Exception {
				try {
					List<ChatMessage> list = (List<ChatMessage>) params;
					for (ChatMessage chatMessage : list) {
						try {
							Map<String, String> message = DesktopApp.getService().getChatService()
									.addMessage(chatMessage);
							displayChatMessage(message);
						} catch (Exception e) {
							DesktopApp.showError(RB.getString("Message send failed") + e.getMessage());
						}

					}
				} catch (Exception e) {
				}
				return Boolean.TRUE;
			}

			@Override
			protected void succeeded() {
			}
		};
		new Thread(task).start();
	}


	public void displayChatMessage(final Map<String, String> message) {
		// The displayed set and the node map are used on the FX thread only.
		if (!Platform.isFxApplicationThread()) {
			// Calls from worker threads, such as sendChat, are re-posted here and handled in order
			// on the FX thread.
			Platform.runLater(() -> displayChatMessage(message));
			return;
		}
		final String messageId = getMessageId(message);
		if (!messageId.isEmpty()) {
			try {
				// Marked read before the duplicate check, so a repeated event also marks it.
				DesktopApp.getService().getChatService().setMessageRead(message, (byte) 1);
			} catch (Exception err) {
			}
			if (displayed.contains(messageId)) {
				setDeliveryStatus(message, mesgidToNodeMap.get(messageId));
				return;
			}
			displayed.add(messageId);

			// The row is built in a second posted runnable, after the id is already in displayed,
			// so a copy arriving in between only updates the status.
			Platform.runLater(new Runnable() {

				public void run() {

					try {
						final FxmlViewHolder imageScaler = DesktopApp.loadViewWithController(DesktopApp.chatMessageItemFxml,
								message);
						setDeliveryStatus(message, imageScaler);
						mesgidToNodeMap.put(messageId, imageScaler);
						messages.getItems().add(imageScaler.parent);
						// Keeps the newest message in view as it is appended at the bottom.
						messages.scrollTo(imageScaler.parent);

						final ChatMessageItemController itemController = (ChatMessageItemController) imageScaler.controller;
						itemController.setCallBack(callback);

					} catch (Exception err) {
					}

				}
			});
		}

	}


	private void setDeliveryStatus(Map<String, String> message, FxmlViewHolder view) {

		// For a message with files, it counts as delivered only if every file reached every
		// member's device with sent status. For example, 2 files and 3 members give 6 checks, and
		// one miss shows it as undelivered. A message without files asks the chat service instead.
		// A missing or unparsable HASFILES or MESGID throws inside the runnable and leaves the
		// tick unchanged.
		Platform.runLater(new Runnable() {
			private ChatController chatController;

			public void run() {
				try {
					final ChatMessageItemController controller = ChatMessageItemController.class.cast(view.controller);

					Byte hasFiles = Byte.parseByte(message.get(IMessage.HASFILES));
					if (hasFiles.equals((byte) 1)) {
						boolean allSent = true;
						List<Map<String, String>> members = DesktopApp.getInstance().getService().getChatService()
								.getMembers(message.get(ISpace.SPACEID));
						List<Map<String, String>> files = DesktopApp.getInstance().getService().getChatService()
								.getFiles(Long.parseLong(message.get(IMessage.MESGID)));
						for (Map<String, String> file : files) {
							for (Map<String, String> member : members) {
								boolean alreadyXfered = DesktopApp.getInstance().getService().getFilesService()
										.isAlreadyXfered(message.get(ISpace.SPACEID), file.get(IFile.FILEID),
												member.get(IUser.USERID), member.get(IUser.DEVICEID),
												IFile.FILE_STATUS_SENT);

								if (!alreadyXfered) {
									allSent = false;
								}
							}
						}

						controller.setDelivered(allSent);
					} else {
						controller.setDelivered(DesktopApp.getInstance().getService().getChatService().isMessageSent(
								message.get(ISpace.SPACEID), Long.parseLong(message.get(IMessage.MESGID))));

					}
				} catch (Exception err) {
				}
			}

		});
	}

	/**
	 * Returns "" when the id is missing, and callers skip such messages.
	 */
	private String getMessageId(@SuppressWarnings("rawtypes") Map message) {
		String s = "";
		try {
			s = message.get(IMessage.MESGID).toString();
		} catch (Exception e) {
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	private void loadMessages() {
		try {
			pagedResult = DesktopApp.getService().getChatService().getMessages(spaceid, IMessage.CREATED, false,
					pageSize);

			// The number of rows already built is passed to get, so each click asks for the next
			// older batch.
			List<Map<String, String>> list = pagedResult.get(mesgidToNodeMap.size());
			// The old button is removed first; addloadMoreButton adds a new one on top only if
			// more messages remain.
			messages.getItems().remove(vboxLoad);

			for (Map<String, String> map : list) {
				if (map != null && !map.isEmpty()) {
					displayChatReadMoreMessage(map);
				}
			}
			addloadMoreButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as displayChatMessage, except that each row is inserted at index 0. The page's
	 * order is therefore flipped on screen, matching the reversal in refresh, and no scrolling is
	 * done.
	 */
	public void displayChatReadMoreMessage(final Map<String, String> message) {
		final String messageId = getMessageId(message);
		if (!messageId.isEmpty()) {
			try {
				DesktopApp.getService().getChatService().setMessageRead(message, (byte) 1);
			} catch (Exception err) {
			}
			if (displayed.contains(messageId)) {
				setDeliveryStatus(message, mesgidToNodeMap.get(messageId));
				return;
			}
			displayed.add(messageId);

			Platform.runLater(new Runnable() {

				public void run() {

					try {
						final FxmlViewHolder imageScaler = DesktopApp.loadViewWithController(DesktopApp.chatMessageItemFxml,
								message);
						setDeliveryStatus(message, imageScaler);
						mesgidToNodeMap.put(messageId, imageScaler);
						messages.getItems().add(0, imageScaler.parent);
					} catch (Exception err) {
					}

				}
			});
		}

	}

	private void addloadMoreButton() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Runs only on the FX thread, after the rows posted before it, so the node-map
				// size already includes them.
				if (isMoreMessages()) {

					vboxLoad = new VBox();
					final Button button = new Button(RB.getString("chat.messages.loadmore"));
					button.setOnAction(event -> {
						DesktopApp.showWaitCursor();
						loadMessages();
						DesktopApp.showDefaultCursor();
					});
					button.setMaxWidth(480);
					vboxLoad.setAlignment(Pos.CENTER);
					vboxLoad.setPadding(new Insets(10, 0, 10, 0));
					vboxLoad.getChildren().add(button);
					messages.getItems().add(0, vboxLoad);
					try {
						// With the button at index 0 and a full page of 50 rows, index 50 is the
						// bottom row, so the view stays at the newest message.
						messages.scrollTo(pageSize);
					} catch (Exception e) {
					}
				}

			}
		});
	}

	/**
	 * More remain when a get at the current row count returns any entries; an empty space or any
	 * error yields false, so no button is shown.
	 */
	private boolean isMoreMessages() {
		try {
			boolean more = false;
			pagedResult = DesktopApp.getService().getChatService().getMessages(spaceid, IMessage.CREATED, false,
					pageSize);

			if (pagedResult.getTotal() <= 0) {
				return false;
			}
			List<Map<String, String>> list = null;
			list = pagedResult.get(mesgidToNodeMap.size());

			if (!list.isEmpty()) {
				more = true;
			}

			return more;
		} catch (Exception err) {
			return false;
		}

	}
}
