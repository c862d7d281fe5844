/*
 * Pages through the results of a query run on a database service, with each page a list of string
 * maps; every method passes straight through to BasePagedResult.
 */
package com.eldanex.base.util;

import com.eldanex.base.file.BasePagedResult;
import com.eldanex.base.service.IDatabaseService;

import java.util.List;
import java.util.Map;

/**
 * Common class to help page results
 * 
 *
 */
public class PagedResult extends BasePagedResult {

    public PagedResult(IDatabaseService provider, String query, long pagesize) {
        super(provider, query, pagesize);
    }

    /**
     * Only next is synchronized in this class, so concurrent calls to next are serialized on this
     * object while the other methods are not; it may throw NoNextPageException.
     */
    public synchronized List<Map<String, String>> next() throws NoNextPageException {
        return super.next();
    }

    public List<Map<String, String>> previous() throws NoPrevPageException {
        return super.previous();
    }

    public List<Map<String, String>> get(long offset) {
        return super.get(offset);
    }

    public int getTotal() {
        return super.getTotal();
    }

    public long getDisplayCount() {
        return super.getDisplayCount();
    }

    public long getOffset() {
        return super.getOffset();
    }

    public void setOffset(long offset) {
        super.setOffset(offset);
    }

    public int getCurrentPage() {
        return super.getCurrentPage();
    }
}
