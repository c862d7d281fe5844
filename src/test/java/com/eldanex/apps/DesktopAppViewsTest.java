package com.eldanex.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.eldanex.apps.account.login.LoginController;
import com.eldanex.apps.account.passwordreset.PasswordResetController;
import com.eldanex.apps.account.signup.Signup1Controller;
import com.eldanex.apps.account.signup.Signup2Controller;
import com.eldanex.apps.account.signup.Signup4Controller;
import com.eldanex.apps.account.signup.SignupController;
import com.eldanex.apps.language.LanguageSelectController;
import com.eldanex.apps.util.file.FileSummaryController;
import com.eldanex.apps.util.popup.PopupController;
import com.eldanex.apps.util.thumbnails.SmallThumbnailsController;
import com.eldanex.apps.util.thumbnails.ThumbnailsController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resources.RB;

/**
 * The first-run views and the shared util views load with their controllers, headless.
 */
class DesktopAppViewsTest
{
	@BeforeAll
	static void startFx() throws Exception
	{
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + Files.createTempDirectory("eldx-views") });
		RB.load(Locale.ENGLISH);
		HeadlessFx.start();
	}

	private static <T> T onFx(Callable<T> job) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				result.complete(job.call());
			}
			catch (Throwable t)
			{
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	private static void assertLoads(String fxml, Object params, Class<?> controller) throws Exception
	{
		FxmlViewHolder view = onFx(() -> DesktopApp.loadViewWithController(fxml, params));
		assertNotNull(view.parent, fxml);
		assertInstanceOf(controller, view.controller, fxml);
	}

	@Test
	void everyFirstRunViewLoadsWithItsController() throws Exception
	{
		assertLoads(DesktopApp.languageSelectFxml, "", LanguageSelectController.class);
		assertLoads(DesktopApp.signupFxml, true, SignupController.class);
		assertLoads(DesktopApp.signup1Fxml, null, Signup1Controller.class);
		assertLoads(DesktopApp.signup2Fxml, null, Signup2Controller.class);
		assertLoads(DesktopApp.signup4Fxml, null, Signup4Controller.class);
		assertLoads(DesktopApp.loginFxml, "", LoginController.class);
		assertLoads(DesktopApp.passwordResetFxml, null, PasswordResetController.class);
		assertLoads("/com/eldanex/apps/util/popup/popup.fxml", "saved", PopupController.class);
		assertLoads(DesktopApp.thumbnailsFxml, List.of(), ThumbnailsController.class);
		assertLoads(DesktopApp.smallThumbnailsFxml, List.of(), SmallThumbnailsController.class);
		assertLoads(DesktopApp.fileSummaryFxml, new File("a.txt"), FileSummaryController.class);
	}

	@Test
	void choosingALanguageStoresItAndRelabelsFromItsBundle() throws Exception
	{
		String[] texts = onFx(() -> {
			FxmlViewHolder view = DesktopApp.loadViewWithController(DesktopApp.languageSelectFxml, "");
			Label label = (Label) view.parent.lookup("#selectLangLabel");
			label.setText("");
			((ComboBox<?>) view.parent.lookup("#langSelect")).getSelectionModel().select(6);
			Button login = (Button) DesktopApp.loadViewWithController(DesktopApp.loginFxml, "").parent.lookup("#loginButton");
			return new String[] { label.getText(), login.getText() };
		});
		assertEquals("German", EldanexProperties.getProperty(IPreferences.LOCALE_LANG));
		assertEquals("Auswählen Sprache", texts[0]);
		// the login screen that follows is in German too
		assertEquals("Anmelden", texts[1]);
		RB.load(Locale.ENGLISH);
	}

	/**
	 * Each language that the language screen offers loads a bundle of its own (English the base
	 * bundle), and that file holds every key of the base bundle.
	 */
	@Test
	void everyOfferedLanguageHasABundleWithEveryKey() throws Exception
	{
		Properties base = bundle("");
		List<String> offered = onFx(() -> {
			List<String> locales = new ArrayList<>();
			ComboBox<?> select = (ComboBox<?>) DesktopApp.loadViewWithController(DesktopApp.languageSelectFxml, "").parent.lookup("#langSelect");
			for (int i = 0; i < select.getItems().size(); i++)
			{
				select.getSelectionModel().select(i);
				if (!"English".equals(select.getItems().get(i)))
					locales.add(RB.getGlobalResourceBundle().getLocale().toString());
			}
			return locales;
		});
		RB.load(Locale.ENGLISH);
		assertEquals(19, new HashSet<>(offered).size(), offered.toString());
		for (String locale : offered)
			assertEquals(base.keySet(), bundle("_" + locale).keySet(), locale);
	}

	private static Properties bundle(String suffix) throws Exception
	{
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(RB.class.getResourceAsStream("/resources/messages" + suffix + ".properties"), StandardCharsets.UTF_8))
		{
			p.load(in);
		}
		return p;
	}
}
