package com.eldanex.base.util;

import java.util.List;
import java.util.Map;

/**
 * The rows of a query, a page at a time.
 */
public interface IPagedResult
{
	public List<Map<String, String>> next() throws NoNextPageException;

	public List<Map<String, String>> previous() throws NoPrevPageException;

	public List<Map<String, String>> get(long offset);

	public int getTotal();

	public long getDisplayCount();

	public long getOffset();

	public void setOffset(long offset);

	public int getCurrentPage();
}
