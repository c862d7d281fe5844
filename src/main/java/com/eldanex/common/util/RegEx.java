package com.eldanex.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern helpers of WebUtil.
 */
public class RegEx {

	/**
	 * The registrable part of a host name: the last label with the one before it, or with the two
	 * before it under a two-letter country code ("a.b.example.com" gives "example.com",
	 * "x.dong.co.uk" gives "dong.co.uk").
	 */
	public static final Pattern DOMAINNAMESHORT_PATTERN = createPattern("[a-z0-9-]+\\.(?:(?:co|com|org|net|ac|gov|edu)\\.[a-z]{2}|[a-z0-9-]{2,})$");

	public static Pattern createPattern(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * The given group of the first match, or "" when the text is null or does not match.
	 */
	public static String extractSingle(String text, Pattern pattern, int group) {
		if (text == null)
			return "";
		Matcher m = pattern.matcher(text);
		return m.find() ? m.group(group) : "";
	}

	public static boolean containsPattern(String text, Pattern pattern) {
		return text != null && pattern.matcher(text).find();
	}
}
