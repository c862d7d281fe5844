package resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The application's strings. Holds the bundle of the chosen locale; a locale without its own
 * file falls back to the English base file resources/messages.properties.
 */
public final class RB {

	private static final String BUNDLE = "resources.messages";

	private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH);

	private RB() {
	}

	public static synchronized void load(Locale locale) {
		bundle = ResourceBundle.getBundle(BUNDLE, locale);
	}

	public static String getString(String key) {
		return bundle.getString(key);
	}

	public static ResourceBundle getGlobalResourceBundle() {
		return bundle;
	}
}
