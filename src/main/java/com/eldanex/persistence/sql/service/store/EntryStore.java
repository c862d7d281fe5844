/*
 * Passes entry queries and updates to an EntryDao built over the database service, and keeps the
 * Persistence it is given so that a purge can reach the other stores. Purging an entry removes its
 * entry rows and then drops that entry's member, message and file tables, which are held by the
 * attribute, object and record stores. Those stores must therefore exist in the Persistence before
 * any purge runs.
 */
package com.eldanex.persistence.sql.service.store;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.persistence.sql.files.dao.EntryDao;

import java.util.List;
import java.util.Map;

/** 
 * Public repository interface for entry/member tables. 
 * 
 */

public final class EntryStore
{
	
//	@formatter:off
	private EntryDao store;
	private Persistence persistence;
	@SuppressWarnings("unused")
	private IDatabaseService service;
	public	EntryStore (Persistence persistence, IDatabaseService db2) throws Exception
	{
		// SqlPersistence passes itself here before building its other stores, so the sibling
		// stores are read from it only later, when purgeEntry runs.
		this.persistence=persistence;
		store=new EntryDao(db2);
	}
	private Map<String, String> findEntry (long ownerid, long admincloudid, String namespace, String iconkey, String brm, byte enttype, long balance)
	{
		return store.findEntry( ownerid, admincloudid, namespace, iconkey, brm, enttype, balance);
	}
	private IPagedResult pageEntries()
	{
		return store.pageEntries();
	}
	 public final IPagedResult pageEntriesByType (byte enttype)
	{
		 return store.pageEntriesByType(enttype);
	}
	private Map<String, String> getEntry (long entryid)
	{
		return store.getEntry(entryid);
	}
	private IPagedResult pageEntriesByName (String namespace, String nicknameorid)
	{
		return store.pageEntriesByName(namespace, nicknameorid);
	}
	private void purgeEntry (long msgdestid)
	{
		// The entry rows are purged and cleared first, then the three per-entry tables are dropped
		// in order; if any step throws, the tables after it are left in place.
		store.purgeEntry(msgdestid);	
		store.clearEntry(msgdestid);
		persistence.getAttributeStore().store.dropTable(msgdestid);
		persistence.getObjectStore().store.dropMessageTable(msgdestid);
		persistence.getRecordFacade().store.dropTable(msgdestid);
	}
   private List<java.util.Map<String,String>> listEntries (String namespace, boolean like)
	{
		return store.listEntries(namespace, like);
	}
	private void updateEntry (long adminmsgdestid, String brm, String authcode)
	{
		store.updateEntry(adminmsgdestid, brm, authcode);
	}
	private void clearEntry (long entryid)
	{
		store.clearEntry(entryid);
	}
	private Map<String, String> findEntryById (long msgdestid)
	{
		return store.findEntryById(msgdestid);

	}
	private void removeEntry (long msgdestid)
	{
		store.removeEntry(msgdestid);
	}
	
//	@formatter:on
	
}
