package com.eldanex.base.util;

import java.util.regex.Pattern;

/**
 * An e-mail address as typed by a user.
 */
public class Email
{
	private static final Pattern	VALID	= Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private final String			address;

	public Email(String address)
	{
		this.address = address == null ? "" : address.trim();
	}

	/**
	 * A local part, '@', and a domain with at least one dot and a top-level part of two or more
	 * letters.
	 */
	public boolean isValidEmail()
	{
		return VALID.matcher(address).matches();
	}
}
