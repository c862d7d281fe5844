package com.eldanex.apps.app.chat;

import com.eldanex.apps.HeadlessFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.app.contacts.ContactController;
import com.eldanex.apps.app.contacts.ContactRequestController;
import com.eldanex.apps.app.contacts.ContactRequestSummaryController;
import com.eldanex.apps.app.contacts.ContactSummaryController;
import com.eldanex.apps.app.contacts.ContactTableModel;
import com.eldanex.apps.app.contacts.ContactsAddController;
import com.eldanex.apps.app.contacts.ContactsViewController;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.impl.CoreService;
import com.eldanex.core.impl.SignedInDevice;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.StyleClassedTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resources.RB;

/**
 * The chat and contacts views, headless, over a signed-in user's own services (no server).
 */
class ChatViewsTest {

	static final String ANN = "ann@example.com", BOB = "bob@example.com", CID = "cid@example.com";
	static CoreService service;
	static BorderPane mainPane;

	@BeforeAll
	static void signIn() throws Exception {
		Path dir = Files.createTempDirectory("eldx-chat");
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1" });
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		RB.load(Locale.ENGLISH);
		HeadlessFx.start();
		service = SignedInDevice.service(dir, ANN, "ann-pc");
		// what DesktopApp.login keeps once the server has signed the user in
		Field f = DesktopApp.class.getDeclaredField("service");
		f.setAccessible(true);
		f.set(DesktopApp.getInstance(), service);
		// the main window that the dialogs belong to; closing them must not end the toolkit
		Platform.setImplicitExit(false);
		onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(mainPane = new BorderPane()));
			stage.setWidth(1000); // a dialog takes its size from the main window
			stage.setHeight(700);
			Field primary = DesktopApp.class.getDeclaredField("primaryStage");
			primary.setAccessible(true);
			primary.set(null, stage);
			DesktopApp.setMainPane(mainPane);
			return null;
		});
		service.getContactsService().updateContacts(new XMLObject("<r><contactdevices>" + device(BOB, "bob-pc", "Bob")
				+ device(CID, "cid-pc", "Cid") + "</contactdevices></r>"), false, false);
	}

	static String device(String user, String device, String name) {
		return "<device><USERID>" + user + "</USERID><DEVICEID>" + device + "</DEVICEID><FNAME>" + name
				+ "</FNAME><ISONLINE>true</ISONLINE></device>";
	}

	static <T> T onFx(Callable<T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	static FxmlViewHolder load(String fxml, Object params, Class<?> controller) throws Exception {
		FxmlViewHolder view = onFx(() -> DesktopApp.loadViewWithController(fxml, params));
		assertNotNull(view.parent, fxml);
		assertInstanceOf(controller, view.controller, fxml);
		return view;
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static List<String> emails(FxmlViewHolder view) throws Exception {
		return onFx(() -> {
			List<String> list = new ArrayList<>();
			for (ContactTableModel row : ((TableView<ContactTableModel>) view.parent.lookup("#contactsTableView")).getItems())
				list.add(row.getEmail());
			return list;
		});
	}

	@Test
	void everyChatAndContactsViewLoadsWithItsController() throws Exception {
		Map<String, String> chat = service.getChatService().addPrivateChat(BOB, "bob-pc");
		Map<String, String> contact = map(IUser.USERID, BOB, IUser.DEVICEID, "bob-pc");
		Map<String, String> message = map(ISpace.SPACEID, chat.get(ISpace.SPACEID), IMessage.MESGID, "1", IMessage.FLOW, "0",
				IMessage.DESCRIPTION, "hi", IMessage.CREATED, "0", IMessage.HASFILES, "0", IUser.USERID, BOB);
		load(DesktopApp.chatFxml, chat, ChatController.class);
		load(DesktopApp.chatsFxml, null, ChatsController.class);
		load(DesktopApp.chatsSummaryListFxml, new HashMap<>(), ChatsSummaryController.class);
		load(DesktopApp.chatSummaryItemFxml, chat, ChatSummaryItemController.class);
		load(DesktopApp.recentChatsViewFxml, new HashMap<>(), RecentChatsViewController.class);
		load(DesktopApp.recentChatItemViewFxml, message, RecentChatItemViewController.class);
		load(DesktopApp.chatDetailsItemFxml, chat, ChatDetailsItemController.class);
		load(DesktopApp.chatNewFxml, new LinkedList<>(), ChatNewController.class);
		load(DesktopApp.chatMessageItemFxml, message, ChatMessageItemController.class);
		load(DesktopApp.chatEditMembersFxml, chat, ChatEditMembersController.class);
		load(DesktopApp.messageStatusItemFxml, map(IUser.USERID, BOB), MessageStatusItemController.class);
		load(DesktopApp.contactFxml, contact, ContactController.class);
		load(DesktopApp.contactDetailsFxml, contact, ContactController.class);
		load(DesktopApp.contactSummaryFxml, contact, ContactSummaryController.class);
		load(DesktopApp.contactsViewFxml, new LinkedList<>(), ContactsViewController.class);
		load(DesktopApp.contactRequestFxml, null, ContactRequestController.class);
		load(DesktopApp.contactRequestSummaryFxml, contact, ContactRequestSummaryController.class);
		load(DesktopApp.contactsAddFxml, new LinkedList<>(), ContactsAddController.class);
	}

	static FxmlViewHolder openChat(String user, String device) throws Exception {
		FxmlViewHolder view = load(DesktopApp.chatFxml, service.getChatService().addPrivateChat(user, device), ChatController.class);
		onFx(() -> null); // the chat has loaded its messages
		return view;
	}

	/**
	 * The text of the messages the chat view shows, once it shows any.
	 */
	static String shown(FxmlViewHolder chat) throws Exception {
		String shown = "";
		for (int i = 0; i < 100 && shown.isEmpty(); i++) {
			Thread.sleep(100);
			shown = onFx(() -> {
				StringBuilder sb = new StringBuilder();
				for (Node item : ((ChatController) chat.controller).messages.getItems())
					if (item.lookup("#descContainer") instanceof TextFlow flow)
						for (Node t : flow.getChildren())
							sb.append(((Text) t).getText());
				return sb.toString().trim();
			});
		}
		return shown;
	}

	@Test
	void incomingMessageAppearsInTheOpenChat() throws Exception {
		FxmlViewHolder view = openChat(BOB, "bob-pc");
		String spaceid = ((ChatController) view.controller).spaceid;

		service.getChatService().addMessage(new ChatMessage(spaceid, 42L, BOB, "bob-pc", "hello ann", IMessage.FLOW_IN,
				null, null, System.currentTimeMillis()));

		assertEquals("hello ann", shown(view));
	}

	@Test
	void aPrivateChatWithNoMemberLeftStillShowsItsNewMessages() throws Exception {
		Map<String, String> chat = service.getChatService().addPrivateChat("dan@example.com", "dan-pc");
		String spaceid = chat.get(ISpace.SPACEID);
		for (Map<String, String> member : service.getChatService().getMembers(spaceid))
			service.getChatService().deleteMember(spaceid, member.get(IUser.USERID), member.get(IUser.DEVICEID));
		FxmlViewHolder view = load(DesktopApp.chatFxml, chat, ChatController.class);

		service.getChatService().addMessage(new ChatMessage(spaceid, 43L, "dan@example.com", "dan-pc", "still here",
				IMessage.FLOW_IN, null, null, System.currentTimeMillis()));

		assertEquals("still here", shown(view));
	}

	@Test
	void typedMessageIsSentAndShown() throws Exception {
		FxmlViewHolder view = openChat(CID, "cid-pc");
		onFx(() -> {
			((StyleClassedTextArea) view.parent.lookup("#commentTextArea")).replaceText("see you ");
			view.parent.lookup("#sendButton").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});

		assertEquals("see you", shown(view));
		Map<String, String> sent = service.getChatService().getMessages(((ChatController) view.controller).spaceid,
				IMessage.CREATED, false, 10).next().get(0);
		assertEquals("see you", sent.get(IMessage.DESCRIPTION));
		assertEquals(Byte.toString(IMessage.FLOW_OUT), sent.get(IMessage.FLOW));
	}

	@Test
	void contactsScreenListsTheContactsFindsThemBySearchAndOffersNoChatWithoutTheLicence() throws Exception {
		FxmlViewHolder view = load(DesktopApp.contactsAddFxml, new LinkedList<>(), ContactsAddController.class);
		assertEquals(List.of(BOB, CID), emails(view));
		// search field, search button, add, delete and mail: the chat icon needs the Chat licence
		assertEquals(5, onFx(() -> ((ToolBar) view.parent.lookup("#toolbar")).getItems().size()));

		onFx(() -> {
			((TextField) ((ToolBar) view.parent.lookup("#toolbar")).getItems().get(0)).setText("cid");
			((ContactsAddController) view.controller).contactsSelectionController.handleSearchButtonClicked();
			return null;
		});
		assertEquals(List.of(CID), emails(view));
	}

	@Test
	void editMembersOffersOnlyTheContactsNotYetInTheChat() throws Exception {
		// the group as addGroupChat makes it once its licence check has passed
		String spaceid = UUID.randomUUID().toString();
		Map<String, String> options = map(IMessage.ISGROUPCHAT, "true");
		service.getSpaceService().addSpace(null, spaceid, ANN, "Team", "", List.of(map(IUser.USERID, BOB,
				IUser.DEVICEID, "bob-pc")), new LinkedList<Map<String, String>>(), options, ISpace.SPACE_TYPE_CONVERSATION,
				System.currentTimeMillis(), false, false);

		FxmlViewHolder view = load(DesktopApp.chatEditMembersFxml, service.getSpaceService().getSpaceById(spaceid),
				ChatEditMembersController.class);
		assertEquals(List.of(CID), emails(view));
	}

	/**
	 * What the user does in the dialog that the job posted next shows: posted first, this runs first once the
	 * dialog waits for the user.
	 */
	static void inNextDialog(Consumer<DialogPane> user) {
		Platform.runLater(() -> {
			List<Window> windows = Window.getWindows();
			user.accept((DialogPane) windows.get(windows.size() - 1).getScene().getRoot().lookup(".dialog-pane"));
		});
	}

	static void click(Node node) {
		Bounds b = node.localToScene(node.getLayoutBounds());
		for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
			Event.fireEvent(node, new MouseEvent(type, b.getCenterX(), b.getCenterY(), 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, false, false, false, null));
	}

	@Test
	void clickOnAnOnlineContactInTheSidePanelOpensThePrivateChatWithIt() throws Exception {
		// no private chat with Cid yet: the program asks before it makes one
		service.getChatService().deleteChat(service.getChatService().getSpaceIdForContact(CID, "cid-pc"));
		FxmlViewHolder panel = load(DesktopApp.chatsSummaryListFxml, new HashMap<>(), ChatsSummaryController.class);
		List<String> asked = new ArrayList<>();
		Object shown = onFx(() -> {
			new Scene(panel.parent, 300, 400);
			panel.parent.applyCss();
			panel.parent.layout();
			inNextDialog(pane -> {
				asked.add(pane.getContentText());
				for (ButtonType answer : pane.getButtonTypes())
					if (answer.getText().equals(RB.getString("confirmation.dialog.button.yes")))
						((Button) pane.lookupButton(answer)).fire();
			});
			for (Node cell : panel.parent.lookupAll(".list-cell"))
				if (cell instanceof ListCell<?> row && row.getItem() instanceof Node item
						&& CID.equals(((ContactController) item.getUserData()).getContact().get(IUser.USERID)))
					click(cell);
			return mainPane.getCenter().getUserData();
		});

		assertEquals(List.of(RB.getString("chat.info.createprivatechat") + " "
				+ service.getContactsService().getUserNameDeviceName(CID, "cid-pc")), asked);
		assertInstanceOf(ChatController.class, shown);
		assertEquals(service.getChatService().getSpaceIdForContact(CID, "cid-pc"), ((ChatController) shown).spaceid);
	}

	@Test
	void editMembersClosesWithItsCloseButton() throws Exception {
		FxmlViewHolder chat = openChat(BOB, "bob-pc");
		Window dialog = onFx(() -> {
			List<Window> shown = new ArrayList<>();
			inNextDialog(pane -> {
				shown.add(pane.getScene().getWindow());
				pane.applyCss(); // the tool bar lays out its buttons
				pane.layout();
				click(pane.lookup("#closeButton"));
			});
			for (MenuItem item : ((MenuButton) chat.parent.lookup("#appBarPane .menu-button")).getItems())
				if ("editMembers".equals(item.getId()))
					item.fire(); // returns once the dialog has closed
			return shown.get(0);
		});
		assertFalse(dialog.isShowing());
	}
}
