package com.eldanex.apps.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.core.impl.DownloadServiceImpl;
import com.eldanex.core.impl.ReportService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The nine settings pages, headless, as the left menu opens them.
 */
class SettingsScreensTest {

	static IService service;

	@BeforeAll
	static void signIn() throws Exception {
		service = SignedIn.start();
	}

	@AfterAll
	static void forgetSyncRules() {
		// the rule manager is one for the whole program
		service.getSyncService().close();
	}

	@BeforeEach
	void clear() {
		SignedIn.alerts.clear();
	}

	@Test
	void everySettingsPageLoadsWithItsController() throws Exception {
		Map<String, Class<?>> pages = Map.of(DesktopApp.settingsAccountFxml, AccountController.class,
				DesktopApp.settingsDownloadFxml, DownloadController.class, DesktopApp.settingsLicenseFxml,
				LicenseController.class, DesktopApp.settingsNetworkFxml, NetworkController.class,
				DesktopApp.settingsNotificationsFxml, NotificationsController.class, DesktopApp.settingsReportFxml,
				ReportController.class, DesktopApp.settingsSyncFxml, SyncController.class,
				DesktopApp.settingsWebDropFxml, WebDropController.class, DesktopApp.settingsWebPickupFxml,
				WebPickupController.class);
		for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
			FxmlViewHolder view = SignedIn.load(page.getKey());
			assertNotNull(view.parent, page.getKey());
			assertInstanceOf(page.getValue(), view.controller, page.getKey());
		}
		assertEquals(List.of(), SignedIn.alerts);
	}

	@Test
	void savedReportAndSyncSettingsAreWhatTheirServicesReadAfterARestart() throws Exception {
		FxmlViewHolder report = SignedIn.load(DesktopApp.settingsReportFxml);
		FxmlViewHolder sync = SignedIn.load(DesktopApp.settingsSyncFxml);
		SignedIn.onFx(() -> {
			((CheckBox) report.parent.lookup("#enableCheckBox")).setSelected(true);
			((ComboBox<String>) report.parent.lookup("#frequencyCombobox")).setValue("60");
			click(saveIcon(report));
			((TextField) sync.parent.lookup("#pollTimeTextField")).setText("25");
			click(sync.parent.lookup("#saveButton"));
			return null;
		});
		ReportService reports = new ReportService(service);
		assertTrue(reports.isEnabled());
		assertEquals(60, reports.getPollTime());
		// the sync rules are read again from their file
		service.getSyncService().close();
		assertEquals(25, service.getSyncService().getPollTime());
		// a poll time that is not a number is refused and the stored one stays
		SignedIn.onFx(() -> {
			((TextField) sync.parent.lookup("#pollTimeTextField")).setText("soon");
			click(sync.parent.lookup("#saveButton"));
			return null;
		});
		assertEquals(25, service.getSyncService().getPollTime());
		assertEquals(1, SignedIn.alerts.size(), SignedIn.alerts.toString());
		FxmlViewHolder again = SignedIn.load(DesktopApp.settingsReportFxml);
		assertEquals("60", ((ComboBox<?>) again.parent.lookup("#frequencyCombobox")).getValue());
	}

	@Test
	void theSelfIdFolderSwitchChangesWhereTheDownloadServicePutsFiles() throws Exception {
		FxmlViewHolder view = SignedIn.load(DesktopApp.settingsDownloadFxml);
		Label example = (Label) view.parent.lookup("#examplePathText");
		CheckBox selfId = (CheckBox) view.parent.lookup("#myEmailCheckBox");
		assertTrue(selfId.isSelected());
		assertTrue(example.getText().contains("ann@example.com"), example.getText());
		SignedIn.onFx(() -> {
			selfId.fire();
			return null;
		});
		assertFalse(example.getText().contains("ann@example.com"), example.getText());
		assertFalse(new DownloadServiceImpl(service).getDownloadSpaceFolderExample().contains("ann@example.com"));
		SignedIn.onFx(() -> {
			selfId.fire();
			return null;
		});
	}

	private static Node saveIcon(FxmlViewHolder view) {
		return view.parent.lookupAll("ImageView").stream()
				.filter(n -> ((ImageView) n).getImage().getUrl().endsWith("ic_save_black_24dp.png")).findFirst().orElseThrow();
	}

	static void click(Node node) {
		node.getOnMouseClicked().handle(null);
	}
}
