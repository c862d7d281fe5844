package com.eldanex.apps.app.filetransfer;

import com.eldanex.apps.HeadlessFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.app.share.ShareEditController;
import com.eldanex.apps.app.share.ShareNewController;
import com.eldanex.apps.app.share.ShareViewController;
import com.eldanex.apps.app.sync.SyncEditController;
import com.eldanex.apps.app.sync.SyncNewController;
import com.eldanex.apps.app.sync.SyncViewController;
import com.eldanex.apps.app.webdrop.WebDropEditController;
import com.eldanex.apps.app.webdrop.WebDropNewController;
import com.eldanex.apps.app.webdrop.WebDropViewController;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.core.impl.ContactsServiceImpl;
import com.eldanex.core.impl.DownloadServiceImpl;
import com.eldanex.core.impl.FieldValidator;
import com.eldanex.core.impl.FileServiceImpl;
import com.eldanex.core.impl.LicenseServiceImpl;
import com.eldanex.core.impl.PreferencesManager;
import com.eldanex.core.impl.SpaceServiceImpl;
import com.eldanex.core.impl.UsageServiceImpl;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resources.RB;

/**
 * The message, link, web drop, sync and share screens, headless, signed in as ann on her own H2
 * store with the real space, file, licence and contacts services. Alerts that a screen shows are
 * recorded and closed.
 */
class ScreensTest {

	@TempDir
	static Path dir;
	static SQLService sql;
	static IService service;
	static SpaceServiceImpl spaces;
	/** set by a test: addSpaceMessage then runs what runs once its licence check has passed */
	static boolean behindCheck;
	static BorderPane mainPane;
	static final List<String> alerts = new ArrayList<>();
	static final Map<String, String> bob = Map.of(IUser.USERID, "bob@example.com", IUser.DEVICEID, "bob-pc");

	@BeforeAll
	static void signInAnn() throws Exception {
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString(), "INTERNALIP", "127.0.0.1"));
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		RB.load(Locale.ENGLISH);
		sql = new SQLService(new H2Provider());
		sql.init("ann@example.com", "pw");
		Map<String, Object> parts = new HashMap<>();
		service = (IService) Proxy.newProxyInstance(IService.class.getClassLoader(), new Class<?>[] { IService.class },
				(p, m, a) -> parts.get(m.getName()));
		spaces = new SpaceServiceImpl(service);
		parts.put("getPersistenceService", sql);
		parts.put("getUserService", new FieldValidator(service, "ann@example.com", "pw"));
		parts.put("getPreferencesService", new PreferencesManager(service));
		parts.put("getDownloadService", new DownloadServiceImpl(service));
		parts.put("getLicenseService", new LicenseServiceImpl(service));
		parts.put("getFilesService", new FileServiceImpl(service));
		parts.put("getContactsService", new ContactsServiceImpl(service));
		parts.put("getUsageService", new UsageServiceImpl(service));
		parts.put("getNetworkService", none(INetworkService.class, "getSelfDeviceID", "ann-pc"));
		parts.put("getPrivateCloudService", none(IPrivateCloudService.class, "", null));
		// messages to the server and to peers go nowhere here
		parts.put("getMessageService", none(IMessageService.class, "", null));
		parts.put("getSpaceService", Proxy.newProxyInstance(ISpaceService.class.getClassLoader(),
				new Class<?>[] { ISpaceService.class }, (p, m, a) -> {
					if (behindCheck && m.getName().equals("addSpaceMessage"))
						return sentAsAddSpaceMessageMakesIt(a);
					try {
						return m.invoke(spaces, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		EventService.init();
		HeadlessFx.start();
		// the alerts closed here are the only windows shown: closing them must not end the toolkit
		Platform.setImplicitExit(false);
		onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new BorderPane()));
			set(null, "primaryStage", stage);
			mainPane = (BorderPane) stage.getScene().getRoot();
			DesktopApp.setMainPane(mainPane);
			set(DesktopApp.getInstance(), "service", service);
			Window.getWindows().addListener((ListChangeListener<Window>) c -> {
				while (c.next())
					for (Window w : c.getAddedSubList()) {
						if (w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
							alerts.add(pane.getContentText());
							Platform.runLater(w::hide);
						}
					}
			});
			return null;
		});
	}

	@AfterAll
	static void close() {
		sql.close();
	}

	@BeforeEach
	void clear() {
		alerts.clear();
		behindCheck = false;
	}

	@Test
	void everyScreenLoadsWithItsController() throws Exception {
		Map<String, String> received = space(ISpace.SPACE_TYPE_RECEIVED, "bob@example.com", "Holiday");
		Map<String, String> drop = space(ISpace.SPACE_TYPE_FILEUPLOAD, "ann@example.com", "Uploads");
		Map<String, String> sync = space(ISpace.SPACE_TYPE_SYNC, "ann@example.com", "Docs");
		Map<String, String> share = space(ISpace.SPACE_TYPE_SHARE, "ann@example.com", "Team");
		onFx(() -> {
			assertInstanceOf(MessageNewController.class, DesktopApp.loadViewWithController(DesktopApp.messageNewFxml, null).controller);
			assertInstanceOf(LinkNewController.class, DesktopApp.loadViewWithController(DesktopApp.linkNewFxml, null).controller);
			assertInstanceOf(WebDropNewController.class, DesktopApp.loadViewWithController(DesktopApp.webDropNewFxml, null).controller);
			assertInstanceOf(SyncNewController.class, DesktopApp.loadViewWithController(DesktopApp.syncNewFxml, null).controller);
			assertInstanceOf(ShareNewController.class, DesktopApp.loadViewWithController(DesktopApp.shareNewFxml, null).controller);
			// a view of a space shows it: onCreate ran with the space
			FxmlViewHolder view = DesktopApp.loadViewWithController("/com/eldanex/apps/app/filetransfer/messagereceivedview.fxml", received);
			assertInstanceOf(MessageReceivedViewController.class, view.controller);
			assertEquals("Holiday", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.webDropViewFxml, drop);
			assertInstanceOf(WebDropViewController.class, view.controller);
			assertEquals("Uploads", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.webDropEditFxml, drop);
			assertInstanceOf(WebDropEditController.class, view.controller);
			assertEquals("Edit Web Drop: Uploads", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.syncViewFxml, sync);
			assertInstanceOf(SyncViewController.class, view.controller);
			assertEquals("Docs", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.syncEditFxml, sync);
			assertInstanceOf(SyncEditController.class, view.controller);
			assertEquals(RB.getString("syncedit.head.text") + "Docs", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.shareViewFxml, share);
			assertInstanceOf(ShareViewController.class, view.controller);
			assertEquals("Team", header(view));
			view = DesktopApp.loadViewWithController(DesktopApp.shareEditFxml, share);
			assertInstanceOf(ShareEditController.class, view.controller);
			assertEquals(RB.getString("shareedit.head.text") + "Team", header(view));
			return null;
		});
		assertEquals(List.of(), alerts);
	}

	@Test
	void aNewMessageMakesTheSpaceWithItsMembersAndFiles() throws Exception {
		behindCheck = true;
		MessageNewController c = newMessage("Photos", List.of(file("a.txt", "first"), file("b.txt", "second")));
		Parent shown = onFx(() -> {
			c.sendMsg();
			return (Parent) mainPane.getCenter();
		});
		Map<String, String> sent = spaces.getSpaces(ISpace.SPACE_TYPE_SENT).stream()
				.filter(s -> "Photos".equals(s.get(ISpace.SUBJECT))).findFirst().orElseThrow();
		String id = sent.get(ISpace.SPACEID);
		assertEquals(List.of("bob-pc"), spaces.getMembers(id).stream().map(m -> m.get(IUser.DEVICEID)).collect(Collectors.toList()));
		assertEquals(List.of("a.txt", "b.txt"), service.getFilesService().getFiles(id, IFile.FILENAME, true).stream()
				.map(f -> f.get(IFile.FILENAME)).collect(Collectors.toList()));
		// secure delivery is the default
		assertEquals("true", spaces.getSpaceOption(id, ISpace.SPACE_OPTION_SECURE));
		// the sent view of the new space follows, and lists its files
		assertInstanceOf(MessageSentViewController.class, shown.getUserData());
		assertEquals("Photos", ((Label) shown.lookup("#headerTitle")).getText());
		ListView<?> files = (ListView<?>) shown.lookup("#filelist");
		for (int i = 0; i < 100 && onFx(() -> files.getItems().size()) < 2; i++)
			Thread.sleep(100);
		assertEquals(List.of("a.txt", "b.txt"), onFx(() -> List.copyOf(files.getItems())));
		assertEquals(List.of(), alerts);
	}

	@Test
	void aMessageIsRefusedWithoutLicenceOrSubjectAndAsksFirstWithoutFiles() throws Exception {
		int before = sentCount();
		MessageNewController unlicensed = newMessage("Report", List.of(file("c.txt", "third")));
		onFx(() -> {
			unlicensed.sendMsg();
			return null;
		});
		assertTrue(alerts.get(0).contains("license"), alerts.toString());

		behindCheck = true;
		MessageNewController noSubject = newMessage("", List.of(file("d.txt", "fourth")));
		MessageNewController noFiles = newMessage("Note", List.of());
		onFx(() -> {
			noSubject.sendMsg();
			noFiles.sendMsg();
			return null;
		});
		assertEquals(RB.getString("messagenew.error.subject"), alerts.get(1));
		// the question is closed without a yes, so nothing is sent
		assertTrue(alerts.get(2).startsWith("You have not added any files!"), alerts.toString());
		assertEquals(before, sentCount());
	}

	@Test
	void aNewWebDropIsRefusedWithoutLicenceAndAnExistingOneIsEdited() throws Exception {
		Map<String, String> drop = space(ISpace.SPACE_TYPE_FILEUPLOAD, "ann@example.com", "Scans");
		int before = spaces.getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD).size();
		onFx(() -> {
			FxmlViewHolder create = DesktopApp.loadViewWithController(DesktopApp.webDropNewFxml, null);
			((TextField) create.parent.lookup("#nameTextField")).setText("Uploads");
			((WebDropNewController) create.controller).addWebDrop();
			FxmlViewHolder edit = DesktopApp.loadViewWithController(DesktopApp.webDropEditFxml, drop);
			((TextArea) edit.parent.lookup("#commentTextArea")).setText("Send me the scans");
			((ComboBox<?>) edit.parent.lookup("#optionMaxSizeComboBox")).getEditor().setText("100");
			// the save icon that the edit screen puts first in the form's toolbar
			Event.fireEvent(((ToolBar) edit.parent.lookup(".tool-bar")).getItems().get(0), new MouseEvent(MouseEvent.MOUSE_CLICKED,
					0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		assertTrue(alerts.get(0).contains("License limit reached"), alerts.toString());
		assertEquals(before, spaces.getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD).size());
		String id = drop.get(ISpace.SPACEID);
		assertEquals("Send me the scans", spaces.getSpaceById(id).get(ISpace.DESCRIPTION));
		assertEquals("100", spaces.getSpaceOption(id, ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE));
	}

	/** as addSpaceMessage goes on once its licence check on the files has passed */
	private static Map<String, String> sentAsAddSpaceMessageMakesIt(Object[] a) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, String> options = (Map<String, String>) a[4];
		String id = UUID.randomUUID().toString();
		spaces.addSpace(id, id, "ann@example.com", (String) a[0], (String) a[1], (List<Map<String, String>>) a[2],
				(List<Map<String, String>>) a[3], options, ISpace.SPACE_TYPE_SENT, System.currentTimeMillis(), true,
				!Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SECURE)));
		return spaces.getSpaceById(id);
	}

	/** answers the named method with the value, others with false, 0 or null */
	private static Object none(Class<?> type, String name, Object value) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> m.getName().equals(name) ? value
				: m.getReturnType() == boolean.class ? false
				: m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? (Object) 0 : null);
	}

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = DesktopApp.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static <T> T onFx(Callable<T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	private static MessageNewController newMessage(String subject, List<File> files) throws Exception {
		return onFx(() -> {
			FxmlViewHolder view = DesktopApp.loadViewWithController(DesktopApp.messageNewFxml, new ArrayList<>(List.of(bob)));
			((TextField) view.parent.lookup("#subjectfield")).setText(subject);
			MessageNewController c = (MessageNewController) view.controller;
			c.add(files);
			return c;
		});
	}

	private static String header(FxmlViewHolder view) {
		return ((Label) view.parent.lookup("#headerTitle")).getText();
	}

	private static Map<String, String> space(byte type, String owner, String subject) {
		String id = UUID.randomUUID().toString();
		spaces.addSpace(null, id, owner, subject, "<p>" + subject + "</p>", type, System.currentTimeMillis());
		return spaces.getSpaceById(id);
	}

	private static File file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	private static int sentCount() {
		return spaces.getSpaces(ISpace.SPACE_TYPE_SENT).size();
	}
}
