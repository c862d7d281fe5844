package com.eldanex.apps.settings;

import com.eldanex.apps.HeadlessFx;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.core.impl.ContactsServiceImpl;
import com.eldanex.core.impl.DownloadServiceImpl;
import com.eldanex.core.impl.FieldValidator;
import com.eldanex.core.impl.FileServiceImpl;
import com.eldanex.core.impl.LicenseServiceImpl;
import com.eldanex.core.impl.PreferencesManager;
import com.eldanex.core.impl.ReportService;
import com.eldanex.core.impl.RuleSync;
import com.eldanex.core.impl.SpaceServiceImpl;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;
import com.eldanex.stubs.WebHosts;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import resources.RB;

/**
 * Ann signed in, headless, on her own H2 store with the real preference, download, licence, file,
 * contacts, space, report and sync services, and the web-host stand-in on 127.0.0.1 as tracker,
 * update and diagnostics host. Alerts that a screen shows are recorded and closed.
 */
public final class SignedIn {

	public static Path dir;
	public static IService service;
	public static WebHosts hosts;
	public static final List<String> alerts = new ArrayList<>();

	public static synchronized IService start() throws Exception {
		HeadlessFx.start();
		// the alerts closed here are the only windows shown: closing them must not end the toolkit
		Platform.setImplicitExit(false);
		if (service != null) {
			signIn();
			return service;
		}
		dir = Files.createTempDirectory("eldx-settings");
		Files.createDirectories(dir.resolve("updates"));
		hosts = new WebHosts(0, dir.resolve("updates").toFile());
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString(), "INTERNALIP", "127.0.0.1"));
		useOwnFolders();
		SQLService sql = new SQLService(new H2Provider());
		sql.init("ann@example.com", "pw");
		Map<String, Object> parts = new HashMap<>();
		IService s = (IService) Proxy.newProxyInstance(IService.class.getClassLoader(), new Class<?>[] { IService.class },
				(p, m, a) -> parts.get(m.getName()));
		parts.put("getPersistenceService", sql);
		parts.put("getUserService", new FieldValidator(s, "ann@example.com", "pw"));
		parts.put("getPreferencesService", new PreferencesManager(s));
		parts.put("getDownloadService", new DownloadServiceImpl(s));
		parts.put("getLicenseService", new LicenseServiceImpl(s));
		parts.put("getFilesService", new FileServiceImpl(s));
		parts.put("getContactsService", new ContactsServiceImpl(s));
		parts.put("getSpaceService", new SpaceServiceImpl(s));
		parts.put("getReportService", new ReportService(s));
		parts.put("getSyncService", new RuleSync(s));
		parts.put("getNetworkService", Proxy.newProxyInstance(INetworkService.class.getClassLoader(),
				new Class<?>[] { INetworkService.class }, (p, m, a) -> m.getName().equals("getSelfDeviceID") ? "ann-pc"
						: m.getReturnType() == int.class ? 0 : null));
		// messages to peers go nowhere here
		parts.put("getMessageService", Proxy.newProxyInstance(IMessageService.class.getClassLoader(),
				new Class<?>[] { IMessageService.class }, (p, m, a) -> null));
		EventService.init();
		onFx(() -> {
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
		service = s;
		signIn();
		return s;
	}

	private static void useOwnFolders() {
		String url = "http://127.0.0.1:" + hosts.getPort();
		for (String host : new String[] { "TRACKERURL", "UPDATEURL", "DIAGNOSTICSURL" })
			EldanexProperties.setProperty(host, url);
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		RB.load(Locale.ENGLISH);
	}

	/** makes this the signed-in service of the app again (other test classes set their own) */
	public static void signIn() throws Exception {
		useOwnFolders();
		onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new BorderPane()));
			set(null, "primaryStage", stage);
			DesktopApp.setMainPane((BorderPane) stage.getScene().getRoot());
			set(DesktopApp.getInstance(), "service", service);
			return null;
		});
	}

	public static void set(Object target, String field, Object value) throws Exception {
		Field f = DesktopApp.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static FxmlViewHolder load(String fxml) throws Exception {
		return onFx(() -> DesktopApp.loadViewWithController(fxml, null));
	}

	public static <T> T onFx(Callable<T> job) throws Exception {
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

	private SignedIn() {
	}
}
