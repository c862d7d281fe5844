package com.eldanex.apps.main;

import com.eldanex.apps.HeadlessFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.app.chat.ChatsController;
import com.eldanex.apps.app.transfers.TransfersController;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.impl.CoreService;
import com.eldanex.core.impl.SignedInDevice;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resources.RB;

/**
 * The main window and the views its menus open, headless, over a signed-in user's own store.
 */
class MainViewsTest {

	static CoreService service;

	@BeforeAll
	static void signIn() throws Exception {
		Path dir = Files.createTempDirectory("eldx-main");
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1" });
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		RB.load(Locale.ENGLISH);
		HeadlessFx.start();
		service = SignedInDevice.service(dir, "ann@example.com", "ann-pc");
		// what DesktopApp.login and Eldanex.start keep: the session and the window
		set("service", DesktopApp.getInstance(), service);
		set("primaryStage", null, onFx(Stage::new));
		long now = System.currentTimeMillis();
		service.getSpaceService().addSpace(null, "r1", "bob@example.com", "photos", "", ISpace.SPACE_TYPE_RECEIVED, now);
		service.getSpaceService().addSpace(null, "r2", "bob@example.com", "contract", "", ISpace.SPACE_TYPE_RECEIVED, now + 1);
		service.getSpaceService().addSpace(null, "c1", "bob@example.com", "lunch", "", ISpace.SPACE_TYPE_CONVERSATION, now + 2);
		service.getSpaceService().addSpace(null, "s1", "ann@example.com", "report", "", ISpace.SPACE_TYPE_SENT, now + 3);
	}

	static void set(String field, Object on, Object value) throws Exception {
		Field f = DesktopApp.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(on, value);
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

	static FxmlViewHolder load(String fxml, Class<?> controller) throws Exception {
		FxmlViewHolder view = onFx(() -> DesktopApp.loadViewWithController(fxml, null));
		assertNotNull(view.parent, fxml);
		if (controller == null)
			assertNull(view.controller, fxml);
		else
			assertInstanceOf(controller, view.controller, fxml);
		return view;
	}

	/**
	 * The subjects the table shows once it shows as many as expected (or after 10 s).
	 */
	@SuppressWarnings("unchecked")
	static List<String> subjects(FxmlViewHolder view, int expected) throws Exception {
		TableView<MessagesTableModel> table = (TableView<MessagesTableModel>) view.parent.lookup("#messagesTableView");
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 100 && shown.size() != expected; i++) {
			Thread.sleep(100);
			shown = onFx(() -> {
				List<String> list = new ArrayList<>();
				for (MessagesTableModel row : table.getItems())
					list.add(row.getSubject());
				return list;
			});
		}
		return shown;
	}

	@Test
	void mainWindowAndTheViewsOfItsMenusLoadWithTheirControllers() throws Exception {
		FxmlViewHolder main = load(DesktopApp.mainFxml, MainController.class);
		assertInstanceOf(ChatsController.class, ((MainController) main.controller).chatsController);
		// the inbox is the first centre, and the left menu opens the other views into it
		assertNotNull(onFx(() -> main.parent.lookup("#messagesTableView")));
		assertInstanceOf(OutboxController.class, DesktopApp.showMainCenter(DesktopApp.getInstance().outboxView(), null).controller);
		load("/com/eldanex/apps/main/inboxpanel.fxml", InboxPanelController.class);
		load("/com/eldanex/apps/main/outboxpanel.fxml", OutboxPanelController.class);
		load(DesktopApp.transfersFxml, TransfersController.class);
		load(DesktopApp.tourFxml, null);
	}

	@Test
	@SuppressWarnings("unchecked")
	void inboxListsTheReceivedSpacesAndItsTypeFilterNarrowsThem() throws Exception {
		FxmlViewHolder inbox = load(DesktopApp.getInstance().inboxView(), InboxController.class);
		assertEquals(List.of("lunch", "contract", "photos"), subjects(inbox, 3));

		onFx(() -> {
			// the combo box reports a choice through its skin, which a scene gives it
			new Scene(inbox.parent).getRoot().applyCss();
			((ComboBox<String>) inbox.parent.lookup("#typeComboBox")).setValue(RB.getString("inbox.combotype.chat"));
			return null;
		});
		assertEquals(List.of("lunch"), subjects(inbox, 1));
		onFx(() -> {
			((ComboBox<String>) inbox.parent.lookup("#typeComboBox")).setValue(RB.getString("inbox.combotype.all"));
			return null;
		});
	}
}
