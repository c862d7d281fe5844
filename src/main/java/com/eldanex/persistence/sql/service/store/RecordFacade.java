/*
 * Passes file-record operations to a FileSqlDao built over the database service, returning its
 * results unchanged. Each method's effect comes from the DAO call it makes, so clearRecord creates
 * the per-destination table and deleteRecord drops it.
 */
package com.eldanex.persistence.sql.service.store;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.persistence.sql.files.FileSqlDao;

import java.util.List;
import java.util.Map;

/** 
 * Public file interface for record table.
 * 
 */
public final class RecordFacade
{
	/**
	 * Package-visible so that EntryStore can drop an entry's file table through it when purging.
	 */
	FileSqlDao store;
	
	@SuppressWarnings("unused")
	private Persistence persistence;
	@SuppressWarnings("unused")
	private IDatabaseService service;

	public RecordFacade (IDatabaseService db2) throws Exception
	{
		store=new FileSqlDao(db2);
	}
	private boolean insertRecord (long resdestid, long fk, String extn, String frm, long fileid, String mdate, long fs, String fldpath, String fname, byte fsrc)
	{
		// Passes all ten values to insertFile in the same order and returns its boolean.
		return store.insertFile(resdestid, fk, extn, frm, fileid, mdate, fs, fldpath, fname, fsrc);
	}
	private void deleteRecord (long msgdestid)
	{
		store.dropTable(msgdestid);
	}
	 private List<java.util.Map<String,String>> listRecords (long msgdestid, long from, String owner, boolean forward)
	{
		return store.listFiles(msgdestid, from, owner, forward);
	}
	private IPagedResult pageRecords (long msgdestid, long entryid)
	{
		return store.pagedFiles(msgdestid, entryid);
	}
	private void clearRecord (long msgdestid)
	{
		store.createTable(msgdestid);
	}
	private Map<String,String> findRecord (long resdestid, long fk, String fileid)
	{
		return store.findFile(resdestid, fk, fileid);
	}
	private void updateRecord (String title, String ownerid, String fldpath, String cmskey)
	{
		store.updateFile(title, ownerid, fldpath, cmskey);
	}
}
