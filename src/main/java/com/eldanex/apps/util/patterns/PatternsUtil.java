package com.eldanex.apps.util.patterns;

import java.util.regex.Pattern;

/**
 * Patterns that find web addresses and e-mail addresses in text.
 */
public final class PatternsUtil
{
	/** A URL with a scheme, or a bare host name such as www.example.org/path. */
	public static final Pattern DOMAIN_PATTERN = Pattern.compile(
			"^(?:(?:https?|ftp)://\\S+|(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}(?::\\d+)?(?:/\\S*)?)$" );

	public static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9._%+-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}" );

	private PatternsUtil()
	{
	}
}
