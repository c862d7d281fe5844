package com.eldanex.base.util;

/**
 * Thrown by IPagedResult.next() when no page follows the current one.
 */
public class NoNextPageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoNextPageException(String message)
	{
		super(message);
	}
}
