package com.eldanex.apps.app.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.account.feedback.FeedbackController;
import com.eldanex.apps.app.reports.ReportModel;
import com.eldanex.apps.app.reports.ReportsController;
import com.eldanex.apps.app.reports.ReportsViewController;
import com.eldanex.base.service.ISpace;
import com.eldanex.drive.common.protocols.IFile;
import com.eldanex.apps.settings.SignedIn;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resources.RB;

/**
 * The help, reports and feedback screens, headless; what they send goes to the tracker stand-in.
 */
class HelpScreensTest {

	@BeforeAll
	static void signIn() throws Exception {
		SignedIn.start();
		DiagnosticsService local = new DiagnosticsLocalService();
		// the external-address check's host is not a setting yet, so it is answered here and no test
		// reaches it; every other check runs for real against the stand-in
		SignedIn.set(DesktopApp.getInstance(), "helpService", Proxy.newProxyInstance(DiagnosticsService.class.getClassLoader(),
				new Class<?>[] { DiagnosticsService.class }, (p, m, a) -> {
					if (m.getName().equals("isInternetAvailable"))
						return false;
					try {
						return m.invoke(local, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	@Test
	void helpReportsAndFeedbackLoadWithTheirControllers() throws Exception {
		FxmlViewHolder help = SignedIn.load(DesktopApp.helpFxml);
		assertInstanceOf(HelpController.class, help.controller);
		assertEquals("No online contacts", ((javafx.scene.control.ComboBox<?>) help.parent.lookup("#contactComboBox")).getItems().get(0));
		FxmlViewHolder reports = SignedIn.load(DesktopApp.reportsViewFxml);
		assertInstanceOf(ReportsViewController.class, reports.controller);
		assertNotNull(((ReportsViewController) reports.controller).reportsController);
		assertInstanceOf(FeedbackController.class, SignedIn.load(DesktopApp.feedbackFxml).controller);
	}

	@Test
	void aTransferEarlyOnTheAfterDayIsReported() throws Exception {
		Calendar early = Calendar.getInstance();
		early.set(Calendar.HOUR_OF_DAY, 0);
		early.set(Calendar.MINUTE, 0);
		early.set(Calendar.SECOND, 1);
		String space = UUID.randomUUID().toString();
		SignedIn.service.getPersistenceService().getSpacesService().addSpace(null, space, "bob@example.com", "Plans", "", ISpace.SPACE_TYPE_RECEIVED, early.getTimeInMillis());
		SignedIn.service.getFilesService().addXferLog(space, "f-early", IFile.FILE_STATUS_RECEIVED, "bob@example.com", "bob-pc",
				"127.0.0.1", "ann@example.com", "ann-pc", "127.0.0.1", early.getTime(), 100, 10, "early.txt", "/tmp/early.txt", "Plans", 100);
		FxmlViewHolder view = SignedIn.load(DesktopApp.reportsViewFxml);
		ReportsController reports = ((ReportsViewController) view.controller).reportsController;
		Field after = ReportsController.class.getDeclaredField("afterDatePicker");
		after.setAccessible(true);
		SignedIn.onFx(() -> {
			((DatePicker) after.get(reports)).setValue(LocalDate.now());
			reports.refresh();
			return null;
		});
		TableView<?> table = (TableView<?>) view.parent.lookup("#table");
		for (int i = 0; i < 100 && table.getItems().stream().noneMatch(r -> "early.txt".equals(((ReportModel) r).getFile())); i++)
			Thread.sleep(100);
		assertTrue(table.getItems().stream().anyMatch(r -> "early.txt".equals(((ReportModel) r).getFile())));
	}

	@Test
	void theDiagnosticsReportReachesTheTracker() throws Exception {
		int before = SignedIn.hosts.getIssues().size();
		FxmlViewHolder help = SignedIn.load(DesktopApp.helpFxml);
		SignedIn.onFx(() -> {
			button(help, "help.button.senddiagnostics").getOnMouseClicked().handle(null);
			return null;
		});
		String issue = awaitIssue(before);
		assertTrue(issue.contains("\"project_id\":\"Support\""), issue);
		assertTrue(issue.contains("\"subject\":\"Diagnostics for ann@example.com\""), issue);
		// no licence: the licence check reports none; sending and receiving pass on the stand-in
		assertTrue(issue.contains("Is licensing valid returned: false"), issue);
		assertTrue(issue.contains("Is file system accessible returned: true"), issue);
		assertTrue(issue.contains("Can transferly send a file returned: true"), issue);
		assertTrue(issue.contains("Can transferly receive a file returned: true"), issue);
		// the measured upload speed is reported
		assertFalse(issue.contains("Upload Speed: 0 Kbps"), issue);
	}

	@Test
	void feedbackGoesToTheTrackerAndNeedsASubject() throws Exception {
		int before = SignedIn.hosts.getIssues().size();
		FxmlViewHolder view = SignedIn.load(DesktopApp.feedbackFxml);
		TextField subject = (TextField) view.parent.lookup("#subjectTextField");
		SignedIn.onFx(() -> {
			((TextArea) view.parent.lookup("#descriptionTextArea")).setText("The \"Send\" button\nis slow");
			button(view, "feedback.button.send").fire();
			subject.setText("Slow sending");
			button(view, "feedback.button.send").fire();
			return null;
		});
		String issue = awaitIssue(before);
		assertTrue(issue.contains("\"subject\":\"Slow sending\""), issue);
		assertTrue(issue.contains("The \\\"Send\\\" button\\nis slow"), issue);
		assertTrue(SignedIn.alerts.contains(RB.getString("feedback.error.subject")), SignedIn.alerts.toString());
		assertEquals(before + 1, SignedIn.hosts.getIssues().size());
	}

	private static String awaitIssue(int before) throws Exception {
		for (int i = 0; i < 300 && SignedIn.hosts.getIssues().size() == before; i++)
			Thread.sleep(100);
		List<String> issues = SignedIn.hosts.getIssues();
		assertEquals(before + 1, issues.size());
		return issues.get(before);
	}

	private static Button button(FxmlViewHolder view, String key) {
		for (Node n : view.parent.lookupAll(".button"))
			if (n instanceof Button b && RB.getString(key).equals(b.getText()))
				return b;
		throw new AssertionError("no button " + key);
	}
}
