/*
 * Wraps a MemberSqlDao built over the given database service and passes each call straight to it,
 * returning its results unchanged: adding, listing, checking and removing member rows for an
 * entry, and dropping an entry's member table.
 */
package com.eldanex.persistence.sql.service.store;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.persistence.sql.files.MemberSqlDao;

import java.util.List;
import java.util.Map;

/** 
 * Public repository interface for member details of an entry.
 */
public final class AttributeStore
{
	/**
	 * Package-visible so that EntryStore can drop an entry's member table through it while purging
	 * that entry.
	 */
	MemberSqlDao store;
	@SuppressWarnings("unused")
	private Persistence persistence;
	@SuppressWarnings("unused")
	private IDatabaseService service;

	public AttributeStore (IDatabaseService db2) throws Exception
	{
		store=new MemberSqlDao(db2);
	}
	private void setAttribute (long entryid, String category, String key)
	{
		store.addMember(entryid, category, key);
	}
	 public final  List<java.util.Map<String,String>> getAttributes (long entryid)
	   {
			 return store.listMembers(entryid);
	   }
	private void removeAttribute (long entryid, String ownerid, String category)
	{
		store.removeMember(entryid, ownerid, category);
	}
	public final boolean hasAttribute (long entryid, String keystr, String filterStr)
	{
		return store.hasMember(entryid, keystr, filterStr);
		
	}
	private void deleteAttributes (long entryid)
	{
		store.dropTable(entryid);
	}
}
