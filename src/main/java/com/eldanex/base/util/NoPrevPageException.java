package com.eldanex.base.util;

/**
 * Thrown by IPagedResult.previous() when no page comes before the current one.
 */
public class NoPrevPageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoPrevPageException(String message)
	{
		super(message);
	}
}
