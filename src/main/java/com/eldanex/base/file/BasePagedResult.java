package com.eldanex.base.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.NoPrevPageException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Pages through the rows of a query with LIMIT and OFFSET. The offset is the first row of the
 * current page: after setOffset the next call of next() returns the page that starts there, each
 * further call the page after it.
 */
public class BasePagedResult implements IPagedResult
{
	private final IDatabaseService	provider;

	private final String			query;

	private final long				pageSize;

	private long					offset		= 0;

	private boolean					started		= false;

	private long					displayCount	= 0;

	public BasePagedResult(IDatabaseService provider, String query, long pageSize)
	{
		this.provider = provider;
		this.query = query;
		this.pageSize = pageSize > 0 ? pageSize : 1;
	}

	public List<Map<String, String>> next() throws NoNextPageException
	{
		long start = started ? offset + pageSize : offset;
		if (start >= getTotal())
			throw new NoNextPageException("No page at offset " + start);
		List<Map<String, String>> page = get(start);
		offset = start;
		started = true;
		displayCount = page.size();
		return page;
	}

	public List<Map<String, String>> previous() throws NoPrevPageException
	{
		if (!started || offset <= 0)
			throw new NoPrevPageException("No page before offset " + offset);
		long start = Math.max(0, offset - pageSize);
		List<Map<String, String>> page = get(start);
		offset = start;
		displayCount = page.size();
		return page;
	}

	/**
	 * The page of rows that starts at the given offset; the paging position stays. An error gives
	 * an empty page.
	 */
	public List<Map<String, String>> get(long offset)
	{
		try
		{
			List<Map<String, String>> rows = provider.sqlQuery(query + " LIMIT " + pageSize + " OFFSET " + Math.max(0, offset));
			return rows != null ? rows : new LinkedList<Map<String, String>>();
		} catch (Exception e)
		{
			return new LinkedList<Map<String, String>>();
		}
	}

	public int getTotal()
	{
		return provider.sqlRecordCount("SELECT COUNT(*) FROM (" + query + ")");
	}

	/**
	 * Rows in the page last returned by next() or previous().
	 */
	public long getDisplayCount()
	{
		return displayCount;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = Math.max(0, offset);
		this.started = false;
	}

	/**
	 * 1 for the page that starts at row 0.
	 */
	public int getCurrentPage()
	{
		return (int) (offset / pageSize) + 1;
	}
}
