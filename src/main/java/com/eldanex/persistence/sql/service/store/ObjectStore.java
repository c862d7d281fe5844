/*
 * Passes message-table operations to a SqlMessageStore built with the Persistence and the database
 * service, returning its results unchanged. Each method's effect comes from the store call it
 * makes rather than from its own name. For example, findObject calls addMessage, removeObject
 * calls createMessageTable and linkObjects calls deleteMessage.
 */
package com.eldanex.persistence.sql.service.store;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.persistence.sql.files.SqlMessageStore;

import java.util.List;
import java.util.Map;

/** 
 * Public repository interface for message table. 
 * 
 */
public final class ObjectStore
{
	/**
	 * Package-visible so that EntryStore can drop a destination's message table through it during
	 * a purge.
	 */
	SqlMessageStore store;
	@SuppressWarnings("unused")
	private Persistence persistence;
	@SuppressWarnings("unused")
	private IDatabaseService service;

	public ObjectStore (Persistence persistence,IDatabaseService db2) throws Exception
	{
		store=new SqlMessageStore(persistence, db2);
	}
	
	
	private Map<String,String> findObject (long destid, long origid, String fk,
			 String fname, String mdate, byte status, byte msgtype)
	{
		// Calls addMessage with these seven values and returns whatever map addMessage gives back.
		return store.addMessage(destid, origid, fk, fname, mdate, status, msgtype);
	}
	private Map<String,String> getObject(long msgdestid,long msgid)
	{
		return store.getMessage(msgdestid, msgid);
	}
	 private IPagedResult pageObjects (long msgdestid, String from, boolean forward, int msgtype )
	{
		return store.listMessages(msgdestid,from,forward,msgtype);
	}
	 private List<java.util.Map<String,String>> queryObjects (String owner, String origownerid, int status)
	{
		return store.collectPendingMessages( owner, origownerid, status);
	}
	private List<java.util.Map<String,String>> listObjects (long msgdestid, byte status, byte pmobj, int msgtype)
	{
		return store.findMessagesByStatus(msgdestid, status, pmobj, msgtype);
	}
	private void deleteObject (long msgdestid)
	{
		store.dropMessageTable(msgdestid);
	}
	private void purgeObjects (byte unread, byte read)
	{
		store.updateAllReadStatus(unread, read);
	}
	private void removeObject (long msgdestid)
	{
		// Calls createMessageTable for this destination id.
		store.createMessageTable(msgdestid);
	}
	private void linkObjects (long msgid, long pmentryid)
	{
		// Calls deleteMessage with the message id and the pm entry id, in that order.
		store.deleteMessage(msgid, pmentryid);
	}
	private Map<String,String> findObjectByKey (long destid, long msgid, String fk, String fname)
	{
		return store.getPendingSend(destid, msgid, fk, fname);
	}
	private int countObjects (long msgdestid)
	{
		return store.getUnreadCount(msgdestid);
	}
	private void unlinkObjects (long msgid, long pmentryid)
	{
		store.deletePendingByMessage(msgid, pmentryid);
	}
	private void updateObject (long destid, long msgid, String ownerid, String clouduid)
	{
		// updateObject and saveObject make the same deletePendingForUser call with the same four
		// arguments.
		store.deletePendingForUser(destid, msgid, ownerid, clouduid);
	}
	private void saveObject (long destid, long msgid, String ownerid, String clouduid)
	{
		store.deletePendingForUser(destid, msgid, ownerid, clouduid);
	}
	private void updateObjectFlag (long destid, long msgid, String from, String to, byte status)
	{
		store.updateDeliveryStatus(destid, msgid, from, to, status);
	}
	private void setObjectState (long msgdestid, long msgid, byte status)
	{
		store.updateReadStatus(msgdestid, msgid, status);
	}
	private boolean existsObject (long msgdestid, long msgid)
	{
		return store.isDelivered(msgdestid, msgid);
	}
	private boolean hasObject (long msgdestid, long msgid, String owner, String origownerid)
	{
	return	store.isDeliveredTo(msgdestid, msgid, owner, origownerid);
	}
}
