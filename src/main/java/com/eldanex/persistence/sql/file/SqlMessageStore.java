/*
 * Stores space messages in SQL: one message table per space, named from TABLE_SPACE_MESSAGES plus
 * the space suffix, and two shared tables for file attachments and for pending deliveries keyed by
 * message, user, device and space. The constructor creates the two shared tables. ensureSpaceTable
 * creates a space's table and its indexes, then records this in the preference "smt-<space>" so
 * that later calls skip the work. addMessage inserts a row and, for sent messages, adds one
 * pending row per member; the update and delete methods change or remove those rows. Most writes
 * swallow errors, and clearPrefOnMissingTable resets the preference when the database reports a
 * missing table, so the next ensureSpaceTable call recreates it.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/** 
 *@description
 * 
 * Table 1: <code>TABLE_SPACE_MESSAGES</code> (one table per space)<p/>
 * MESGID bigint NOT NULL<p/>
 * SPACEID VARCHAR(40)<p/>
 * USERID VARCHAR(75) | message creator user Id<p/>
 * DEVICEID VARCHAR(75) | message sender deviceId<p/>
 * DESCRIPTION longtext<p/>
 * FLOW tinyint | Sent = 1 OR Inbox = 0<p/> 
 * CREATED bigint | creation time <p/>  
 * MODIFIED bigint | last modified time<p/> 
 * STATUS_READ tinyint | has the message been read<p/> 
 * HASFILES tinyint | has files attached<p/> 
 * KEY MESGID <p/>
 *  
 * ––– Unread messages in space: <p/>
 * SELECT * FROM [TABLE_SPACE_MESSAGES] WHERE STATUS_READ = 0 AND FLOW = 0 <p/> 
 * All messages in space: <p/>
 * SELECT * FROM [TABLE_SPACE_MESSAGES] <p/>
 * <p/>
 * <p/>
 * <p/>
 * Table 2: TABLE_MESSAGESFILES (message files)<p/> 
 * MESGID bigint NOT NULL | message id <p/>
 * FILEID  VARCHAR(40) NOT NULL<p/>
 * URI longtext NOT NULL<p/> 
 * KEY MESGID,FILEID <p/>  
 * <p/>
 * <p/>
 * <p/>
 * Table 3: TABLE_MESSAGESPENDINGSEND (messages pending sending)<p/>
 * SPACEID: varchar(40)   <p/>
 * MESGID bigint NOT NULL | message id <p/>
 * USERID: varchar(75) (message recipient id) <p/>
 * DEVICEID: varchar(40)  (message recipient device)<p/>
 * CREATED bigint NOT NULL<p/> 
 * STATUS_DELIVERY tinyint<p/> 
 * [Primary KEY MESGID,USERID,DEVICEID,SPACEID] <p/>  
 **/
public final class SqlMessageStore  implements ISQL{
	
	/**
	 * Runs every statement. It is also handed to PagedResult and SqlUtils.runQuery for reads.
	 */
	IDatabaseService database;
	/**
	 * Supplies the members and spaces services used by queueForMembers and getPendingMessages.
	 */
	private ISQLService sqlService;
	/**
	 * Creates only the shared tables. Per-space tables are created later by ensureSpaceTable.
	 */
	public SqlMessageStore(ISQLService service, IDatabaseService db) 
	{
		this.database = db;
		this.sqlService = service;
		//create the messages pending send table
		try{
			
			// The primary key spans MESGID, USERID, DEVICEID and SPACEID, so a message can be
			// pending once per device of each recipient in a space. A second insert of the same
			// four values fails.
			String create= ISQL.create+" "+ISQL.table+" if not exists "+  ISQL.TABLE_MESSAGESPENDINGSEND 
				+ " (" + ISpace.SPACEID + ISQL.varchar+"(40) NOT NULL, "+ IMessage.MESGID + " "+ISQL.bigint+" NOT NULL, "+IUser.USERID+" "+
						ISQL.varchar+"(75) NOT NULL, " + IUser.DEVICEID + " "+ISQL.varchar+"(40) NOT NULL,"+IMessage.CREATED+" "+ISQL.bigint+"  NOT NULL, " + 
						IMessage.STATUS_DELIVERY +" "+ISQL.tinyint + ", primary key(" + IMessage.MESGID+","+IUser.USERID+","+IUser.DEVICEID+","+ISpace.SPACEID+
						"))";
			
			// Failures are ignored, so construction succeeds even when the statement cannot run.
			database.sqlExecute(create);
		}catch(Throwable e) {}		
		
		//create the files table
		try{
			
			// File rows carry no space column. They are linked to a message only by MESGID.
			String create= ISQL.create+" "+ISQL.table+" if not exists "+  ISQL.TABLE_MESSAGESFILES 
				+ " (" + IMessage.MESGID + " "+ISQL.bigint+" NOT NULL, "+IFile.FILEID+" "+
						ISQL.varchar+"(40) NOT NULL, " + IFile.URI + " "+ISQL.longtext+" NOT NULL" + " , primary key(" + IMessage.MESGID+","+IFile.FILEID+
						"))";
			
			database.sqlExecute(create);
		}catch(Throwable e) {}
		
	}
	
	/**
	 * Builds the same two create statements as the constructor, also ignoring failures.
	 */
	private void createTables()
	{
		//create the messages pending send table
		try{
			
			String create= ISQL.create+" "+ISQL.table+" if not exists "+  ISQL.TABLE_MESSAGESPENDINGSEND 
				+ " (" + ISpace.SPACEID + ISQL.varchar+"(40) NOT NULL, "+ IMessage.MESGID + " "+ISQL.bigint+" NOT NULL, "+IUser.USERID+" "+
						ISQL.varchar+"(75) NOT NULL, " + IUser.DEVICEID + " "+ISQL.varchar+"(40) NOT NULL,"+IMessage.CREATED+" "+ISQL.bigint+"  NOT NULL, " + 
						IMessage.STATUS_DELIVERY +" "+ISQL.tinyint + ", primary key(" + IMessage.MESGID+","+IUser.USERID+","+IUser.DEVICEID+","+ISpace.SPACEID+
						"))";
			
			database.sqlExecute(create);
		}catch(Throwable e) {}	
		
		//create the files table
		try{
			
			String create= ISQL.create+" "+ISQL.table+" if not exists "+  ISQL.TABLE_MESSAGESFILES 
				+ " (" + IMessage.MESGID + " "+ISQL.bigint+" NOT NULL, "+IFile.FILEID+" "+
						ISQL.varchar+"(40) NOT NULL, " + IFile.URI + " "+ISQL.longtext+" NOT NULL" + " , primary key(" + IMessage.MESGID+","+IFile.FILEID+
						"))";
			
			database.sqlExecute(create);
		}catch(Throwable e) {}
	}

	/**
	 * This call is required before any get/set message operations
	 * @param space
	 * @param force create tables on every call
	 */
	public final void ensureSpaceTable(String space,boolean force)
	{
		//check if the pref is available for the key, if not we do a table check
		Object blnExist = PreferencesService.getBooleanPref("smt-"+space,false);
		// The statements run only when the preference is false or force is set. Otherwise no
		// database call is made, so a table dropped elsewhere stays missing until the preference
		// is reset.
		if(((Boolean)blnExist ==false) || force)
		{
			//first create the table of messages for this space 
			try{
				 
				String create= ISQL.create+" "+ISQL.table+" if not exists "+ 
						SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space) 
					+ " (" + IMessage.MESGID + " "+ISQL.bigint+" NOT NULL, "+ ISpace.SPACEID + ISQL.varchar+"(40) NOT NULL, "+IUser.USERID+" "+
							ISQL.varchar+"(75) NOT NULL, " + IUser.DEVICEID + " "+
							ISQL.varchar+"(75) NOT NULL, "+IMessage.DESCRIPTION + " "+ISQL.longtext+", "+IMessage.FLOW +" "+ISQL.tinyint+
							" NOT NULL, " + IMessage.CREATED +" "+ISQL.bigint+"  NOT NULL, " + IMessage.MODIFIED + " "+ISQL.bigint+"," + 
							IMessage.STATUS_READ + " "+ISQL.tinyint +","+IMessage.HASFILES +" "+ISQL.tinyint + 
							", primary key(" + IMessage.MESGID+"))";
				
				database.sqlExecute(create);
				// The preference is set only after the create succeeds. A failure leaves it false,
				// so the next call tries again.
				PreferencesService.setPref("smt-"+space, Boolean.TRUE.toString());
			}catch(Throwable e) {}
			
			try{
				// The index on FLOW and STATUS_READ matches the unread filters (STATUS_READ=0 and
				// FLOW=0) used by getMessagesByStatus and getUnreadCountFor. Its name is "index_"
				// plus the table name plus "1".
				String create= ISQL.create+" "+ISQL.index+" if not exists index_" +SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+"1 on "+ 
						SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space) 
					+ "("+IMessage.FLOW+","+IMessage.STATUS_READ+")";
				
				database.sqlExecute(create);
			}catch(Exception e) {}
			
			try{
				// The second index, on CREATED, supports ordering messages by creation time.
				String create= ISQL.create+" "+ISQL.index+" if not exists index_" +SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+"2 on "+ 
						SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space) 
					+ "("+IMessage.CREATED+")";
				
				database.sqlExecute(create);
			}catch(Exception e) {}
		}
		
	}
	/**
	 * WARN: This call removes a message table for the space specified
	 * @param space
	 */
	public void markTableForDelete(String space)
	{
				//mark the table as absent
				PreferencesService.setPref("smt-"+space, Boolean.FALSE.toString());
				// The preference is cleared before the drop, so even when the drop fails, a later
				// ensureSpaceTable call runs its create statements again.
				try{
					
					database.sqlExecute(ISQL.drop + ISQL.table + " " + SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space) );
				}catch(Exception e) {} 
	}
	
	/**
	 * Adds a message to the space's message table unless a message with the same id exists,
	 * sent messages are queued as pending for all members of the space
	 * @param space
	 * @param owner (userid@domain)
	 * @return the stored message
	 * @throws Exception
	 */
	public final Map<String,String> addMessage(String space,long guid, String owner,String deviceId,
			String description,byte flow,byte hasFiles,long date)throws Exception
	{	
		// Only owner is checked. The other strings go straight to escapeSql.
		if(owner ==null) throw new Exception("owner is null");
		// Runs without force, so the cached preference decides whether the table check happens.
		ensureSpaceTable(space,false);		
		//check if there is no message with the same id
		Map<String,String> ret =this.getMessage(space, guid);
		// If a row with this guid already exists, that row is returned unchanged. Nothing is
		// inserted and nothing is queued, so repeating a call is harmless.
		if(ret.isEmpty() )
		{
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space));
			sb.append(" (");
			sb.append(IMessage.MESGID).append(",").append(ISpace.SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(",").append(IMessage.DESCRIPTION);
			sb.append(",").append(IMessage.FLOW).append(",").append(IMessage.CREATED).append(",").append(IMessage.MODIFIED).append(",").append(IMessage.STATUS_READ).
			append(",").append(IMessage.HASFILES);
			sb.append(")");
			sb.append(" ");
			sb.append(" VALUES (");
			// The values follow the column list above. CREATED and MODIFIED both get date,
			// STATUS_READ starts at 0, and the numeric fields are written unquoted.
			sb.append(guid).append(",'").append(SqlUtils.escapeSql(space)).append("','").append(SqlUtils.escapeSql(owner)).append("','").append(SqlUtils.escapeSql(deviceId)).append("','").append(
					SqlUtils.escapeSql(description)).append("'");
			sb.append(",").append(flow).append(",").append(date).append(",").append(date);
			sb.append(",0");
			sb.append(",").append(hasFiles);
			sb.append(")");
			
			try{
				
				// On failure the preference is cleared if the table is reported missing, then a
				// RuntimeException is thrown, so nothing is queued. If the insert succeeds and
				// flow is 1, a pending row is added for every member.
				database.sqlExecute(sb.toString());
				
			}catch(Throwable e) { clearPrefOnMissingTable(e,space); throw new RuntimeException("Unable to add message:"+space+", msgid:"+guid+", err:"+e.getMessage()); }
			
			//queue for all members pending send table
			if(flow ==1) queueForMembers(space, guid,date);
			
			// The row is read back, so the caller gets the stored column values as strings rather
			// than the arguments.
			return this.getMessage(space, guid);
		}
		return ret;
	}
	/**
	 * This method adds message files entry
	 * @param id message id
	 * @param fileid the file's id
	 * @param uri the file's URI
	 * @throws Exception
	 */
	public final void addFile(long id, String fileid,String uri)throws Exception
	{		
		//message files do not have the domain for each message
		StringBuilder sb = new StringBuilder();
		// No existence check is made. A repeated (id, fileid) pair violates the primary key and is
		// rethrown as an Exception.
		sb.append("insert into ").append(TABLE_MESSAGESFILES);
		sb.append(" (");
		sb.append(IMessage.MESGID);
		sb.append(",").append(IFile.FILEID).append(",").append(IFile.URI);
		sb.append(")");
		sb.append(" ");
		sb.append(" VALUES (");
		sb.append(id);
		sb.append(",'").append(SqlUtils.escapeSql(fileid)).append("','").append(SqlUtils.escapeSql(uri)).append("'");
		sb.append(")");
		
		try{
			
			database.sqlExecute(sb.toString());
			
		}catch(Throwable e) { throw new Exception("Unable to add message:msgid:"+id+", file:"+uri+", err:"+e.getMessage()); }
		
	}
	
	/**
	 * Returns every row of the files table whose MESGID equals guid, across all spaces.
	 */
	public final List<Map<String, String>> getFiles(long guid)
	{
		List<Map<String, String>> data = SqlUtils.runQuery(
				ISQL.select + " * "+ ISQL.from +
				" " + TABLE_MESSAGESFILES  +
				" " + ISQL.where + " "+IMessage.MESGID+"="+ guid,
				database);
		return data;
	}
	private void queueForMembers(String space,long guid,long date)
	{
		// Each member map supplies the USERID and DEVICEID for one pending row.
		List<Map<String, String>>  members = sqlService.getMembersService().getMembers(space);
		for(Map<String, String> u : members){
			// A failure for one member is printed and the loop moves on, so the remaining members
			// are still queued and the message stays stored.
			try{
				queueForUser(space, guid, u.get(IUser.USERID), u.get(IUser.DEVICEID),date);
				
			}catch(Exception e){e.printStackTrace();}
		}
	}
	private void queueForUser(String space,long guid,String userId,String deviceId,long date)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(TABLE_MESSAGESPENDINGSEND);
		sb.append(" (");
		sb.append(ISpace.SPACEID).append(",").append(IMessage.MESGID);
		sb.append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID);
		sb.append(",").append(IMessage.CREATED).append(",").append(IMessage.STATUS_DELIVERY).append(")");
		sb.append(" ");
		sb.append(" VALUES (");
		sb.append("'").append(SqlUtils.escapeSql(space)).append("',").append(guid);
		sb.append(",'").append(SqlUtils.escapeSql(userId)).append("','").append(SqlUtils.escapeSql(deviceId)).append("'");
		// STATUS_DELIVERY starts at 0, and CREATED takes the message's date rather than the
		// current time.
		sb.append(",").append(date).append(",0)");
		
		try{
			
			database.sqlExecute(sb.toString());
			
		}catch(Throwable e) { throw new RuntimeException("Unable to add message:"+space+", msgid:"+guid+", err:"+e.getMessage()); }
		
	}
	/**
	 * Clears the preference, drops the space's message table, then deletes every pending row for
	 * the space. Each step ignores its own failure.
	 */
	public final void deleteSpace(String space){
		
			//mark the table as absent
			PreferencesService.setPref("smt-"+space, Boolean.FALSE.toString());
			try{
				// The table name is derived from the space the same way as in ensureSpaceTable, so
				// this removes the table that method created.
				String dropSQL =ISQL.drop+" "+ISQL.table+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space);
				database.sqlExecute(dropSQL);		
			}catch(Exception e){}
		
		//delete pending table entries from the space
		
			try{
				// Pending rows are removed by SPACEID, so rows for other spaces are kept.
				String del =ISQL.delete+" " +ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+ISQL.where+
						" "+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"'";
				database.sqlExecute(del);		
			}catch(Exception e){}
			
		
	}
	/**
	 * 
	 * @param space
	 * @param sortBy
	 * @param sortAscending
	 * @param pagesize
	 * @return paged messages of the space
	 */
	public final IPagedResult getPagedMessages(String space,String sortBy,boolean sortAscending,int pagesize)
	{
		// Selects every column of the space's table. No filter is applied.
		String sql = ISQL.select+" * " + ISQL.from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space);
		// With a null sortBy, no order clause is added and the row order is left to the database.
		if(sortBy!=null) sql += "  order by "+sortBy+ (sortAscending?" asc":" desc");    
		// PagedResult runs the query against database in pages of pagesize rows.
		return new PagedResult(database, sql,pagesize);
	}
	/**
	 * Returns an empty map when no row has this guid. addMessage relies on isEmpty() to tell that
	 * a message is absent.
	 */
	public final Map<String,String> getMessage(String space,long guid)
	{
		List<Map<String, String>> res = SqlUtils.runQuery(ISQL.select+" * " +
				ISQL.from+" "+ SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" "
				+ISQL.where+ " "+IMessage.MESGID+"="+guid, database);
		if(res.isEmpty()) return new HashMap<String,String>(0);
		return res.get(0);
	}
	private IPagedResult getPendingPaged(String space,String userId,
			String deviceId,int pagesize)
	{
		// The EXISTS subquery keeps only message rows that have a pending entry for this space,
		// user and device. Results are ordered by MESGID ascending.
		String sql1 = ISQL.select+" * " +
				ISQL.from+" "+ SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" as A " +
				ISQL.where +" "+ISQL.exists+" (" +
				ISQL.select+" * " +
				ISQL.from+" "+ TABLE_MESSAGESPENDINGSEND+" as B " +
				ISQL.where +" "+"A."+IMessage.MESGID+"= B."+IMessage.MESGID+" "+ISQL.and+" B."+ISpace.SPACEID+"='"+SqlUtils.escapeSql(space)+"' "+ISQL.and+" "+
				IUser.USERID+"='"+SqlUtils.escapeSql(userId)+"' "+ISQL.and+" "+IUser.DEVICEID+"="+"'"+SqlUtils.escapeSql(deviceId)+"') "+
				ISQL.orderby+IMessage.MESGID+" asc ";
		return new PagedResult(database, sql1, pagesize);
	}
	/**
	 * Collects up to maxResults pending messages for one device, taken from every conversation
	 * space the device is a member of.
	 */
	public final List<Map<String, String>> getPendingMessages(
			final String userid,final String deviceId,final int maxResults)
	{
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		try {			
			//collect pending messages from the conversation spaces the device is a member of, up to maxResults
			IPagedResult sp = this.sqlService.getSpacesService().getSpaces(ISpace.SPACE_TYPE_CONVERSATION);
			int count=0;
			while(true){
				try {
					List<Map<String, String>> lstSpaces =sp.next();					
					for(Map<String, String> s :lstSpaces)
					{
						String space = s.get(ISpace.SPACEID);
						if(this.sqlService.getMembersService().isMember(space, userid, deviceId))
						{
							IPagedResult dataPg = getPendingPaged(space, userid, deviceId, maxResults);
							while(true){
								try {
									for(Map<String, String> m : dataPg.next()){
										result.add(m);
										count++;
										// This break only leaves the for loop. The checks below
										// then leave the page loop, the space loop and the outer
										// loop. For example, with maxResults 2 and three pending
										// rows in the first space, two rows are added, count
										// reaches 2, and each loop exits in turn.
										if(count>=maxResults) break;
									}
									
								}catch(NoNextPageException ex){break;}
											
								if(count>=maxResults) break;
							}
						}
						if(count>=maxResults) break;
					}
					
				}catch(NoNextPageException ex){break;} 
				if(count>=maxResults) break;
				
			}  
			
		}catch(Exception e){}
		return result;
	}
	/**
	 * Delete the message specified, it doesn't check constraints between delivery or pending
	 * @param space
	 * @param guid
	 */
	public final void deleteMessage(String space,long guid) {
		
		// Deletes the message row, then its pending rows in this space. Each step ignores its own
		// failure.
		try{
			String del =ISQL.delete+" "+ISQL.from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" "+ISQL.where+
					" "+IMessage.MESGID+"="+ guid;
			database.sqlExecute(del);			
		}catch(Exception e){}
		//now delete pending
		deletePendingMessage(space,guid);		
	}
	/**
	 * Issues the same pending-row delete that deleteSpace performs.
	 */
	private void deletePendingForSpace(String space){
		try{
			String del =ISQL.delete+" " +
					ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+
					ISQL.where+" "+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"'";
			database.sqlExecute(del);	
			
		}catch(Exception e){}
		
	}
	
	/**
	 * Removes the pending rows of this message for every recipient in the space.
	 */
	public final void deletePendingMessage(String space,long guid){
		try{
			
				String del =ISQL.delete+" " +
						ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+
						ISQL.where+" "+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"'"+
						ISQL.and+IMessage.MESGID+"="+guid;
				database.sqlExecute(del);			
			
		}catch(Exception e){}
		
	}
	/**
	 * Removes the single pending row of one recipient device for this message.
	 */
	public final void deletePendingFor(String space,long guid,String userid,String deviceid ){
		try{
			
				String del =ISQL.delete+ISQL.from+TABLE_MESSAGESPENDINGSEND+
						ISQL.where+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"'"+ISQL.and+ IMessage.MESGID+"="+guid
						+ISQL.and+IUser.USERID+"='"+ SqlUtils.escapeSql(userid)+"'"+ISQL.and+IUser.DEVICEID+"='"+ SqlUtils.escapeSql(deviceid)+"'";
				database.sqlExecute(del);			
			
		}catch(Exception e){}
	}	
	 
	/**
	 * Removes every pending row of one device in this space, whatever the message.
	 */
	public final void deletePendingForDevice(String space,String userid,String deviceid ){
		try{
						
				String del =ISQL.delete+" " +ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+
						ISQL.where+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"'"+ISQL.and+
						 IUser.USERID+"='"+SqlUtils.escapeSql(userid)+"'"+ISQL.and+" "+IUser.DEVICEID+"='"+ SqlUtils.escapeSql(deviceid)+"'";
				
				database.sqlExecute(del);		
						
		}catch(Exception e){}
	}
	/**
	 * Removes every pending row of one device across all spaces.
	 */
	private void deletePendingForUser(String userid,String deviceid ){
		try{						
				String del =ISQL.delete+" " +ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+
						ISQL.where+" "+ IUser.USERID+"='"+SqlUtils.escapeSql(userid)+"' "+ISQL.and+" "+IUser.DEVICEID+"="+"'"+ SqlUtils.escapeSql(deviceid)+"'";
				
				database.sqlExecute(del);					
		}catch(Exception e){}
	}
	/**
	 * Sets STATUS_DELIVERY on one pending row. If no row matches, nothing changes, and errors are
	 * ignored.
	 */
	public final void updateDeliveryStatus(String space,long guid,String userid,String deviceId, byte status)
	{
		try{				
				
			String upd =ISQL.update+" "+TABLE_MESSAGESPENDINGSEND+" set "+IMessage.STATUS_DELIVERY+"="+status+" "+
					ISQL.where+ " "+ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"' "+
					ISQL.and+" "+IMessage.MESGID+"="+guid+" "+
					ISQL.and+" "+IUser.USERID+"='"+SqlUtils.escapeSql(userid)+"' "+
					ISQL.and+" "+IUser.DEVICEID+"='"+ SqlUtils.escapeSql(deviceId)+"'";
				
				database.sqlExecute(upd);		
					
		}catch(Exception e){}
		
	}
	
	/**
	 * Returns an empty map when the device has no pending row for this message.
	 */
	public final Map<String, String> getPendingMessage(String space,long guid,String userid,String deviceId){
		List<Map<String, String>> data = SqlUtils.runQuery(ISQL.select + " * "+ ISQL.from +
				" " + TABLE_MESSAGESPENDINGSEND  +
				" " + ISQL.where +"  " +
						ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"' "+
					ISQL.and+ " "+IMessage.MESGID+"="+ guid+" "+
									ISQL.and+" "+IUser.USERID+"='"+ SqlUtils.escapeSql(userid)+"' "+
									ISQL.and+" "+IUser.DEVICEID+"="+ "'"+SqlUtils.escapeSql(deviceId)+"'",
				database);
		if(data.isEmpty()) return new HashMap<String,String>(0);
		return data.get(0);
	}
	public final boolean hasNoPending(String space,long guid)
	{
		
		// Starts false, so a failed query reads as the message still being pending.
		boolean ret =false;
		try{
			if(SqlUtils.runQuery(ISQL.select+"  * " + ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+ISQL.where +" "+
							ISpace.SPACEID+"='"+ SqlUtils.escapeSql(space)+"' "+
								ISQL.and+"  "+IMessage.MESGID+"="+guid,
							database).isEmpty())
			{
				ret=true;
			}
			
		}catch(Exception e){}
		return ret;
	}
	public final boolean hasNoPendingFor(String space,long guid,String user,String device)
	{
		
		boolean ret =false;
		try{
		
			String sql =( ISQL.select+"  * " + ISQL.from+" "+TABLE_MESSAGESPENDINGSEND+" "+ISQL.where+
					" "+ISpace.SPACEID+"='"+SqlUtils.escapeSql(space)+"' "+ISQL.and+"  "+
					IMessage.MESGID+"="+guid+" "+
					ISQL.and+" "+IUser.USERID+"='"+SqlUtils.escapeSql(user)+"'");
			
			// A null device or "%" drops the device filter. For example, if user u has d1 still
			// pending and d2 done, the call with "d2" returns true but the call with "%" returns
			// false.
			if(device!=null && !device.equalsIgnoreCase("%")) sql+=ISQL.and+IUser.DEVICEID+"='"+ SqlUtils.escapeSql(device)+"'";
			
			if(SqlUtils.runQuery(sql,database).isEmpty())
			{
				ret=true;
			}
			
		}catch(Exception e){}
		return ret;
	}
	/**
	 * Changes the message read status
	 * 
	 * @param space
	 * @param guid
	 * @param readStatus
	 */
	public final void updateReadStatus(String space,long guid,byte readStatus)
	{
		try{
				
			// Sets STATUS_READ on one message. If the table is reported missing, the cached
			// preference is reset.
			String upd =ISQL.update+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" set "+IMessage.STATUS_READ+"="+readStatus+" "+ISQL.where+ " "+IMessage.MESGID+" ="+guid;
			
			database.sqlExecute(upd);		
				
		}catch(Exception e){ clearPrefOnMissingTable(e,space);}
	}
	public final void updateReadStatusByFlow(String space,byte flow,byte readStatus)
	{
		try{
				
			// Sets STATUS_READ on every message with the given flow. For example, flow 0 with
			// readStatus 1 marks every inbox message as read.
			String upd =ISQL.update+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" set "+IMessage.STATUS_READ+"="+readStatus+" "+ISQL.where+ " "+IMessage.FLOW+"="+flow;
			
			database.sqlExecute(upd);		
				
		}catch(Exception e){ clearPrefOnMissingTable(e,space);}
	}
	
	/**
	 * Filters on both STATUS_READ and FLOW, and LIMIT caps the rows returned. Any error gives an
	 * empty list.
	 */
	public final List<Map<String, String>> getMessagesByStatus(String space,byte flow,byte status,int limit)
	{
		try{
			return SqlUtils.runQuery(ISQL.select+" * " + ISQL.from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" " +
				ISQL.where+" "+IMessage.STATUS_READ+"="+status+" "+ISQL.and+" "+IMessage.FLOW+"="+flow+" LIMIT "+limit,
				database);
			
		}catch(Exception e){ return new LinkedList<Map<String,String>>();}
	}
	
	public final int getUnreadCount(String space)
	{
		try{
		// Counts inbox (flow 0) unread (status 0) rows, capped at 100 by the limit. A space with
		// 150 unread messages reports 100.
		return this.getMessagesByStatus(space, (byte) 0, (byte) 0,100).size();		
		}catch(Exception e)
		{ LogService.log(("EXPN.getUnreadMessagesCount failed:"+e.getMessage()),Level.SEVERE); return 0;}
	}
	public final int getUnreadCountFor(String space,String userId,String deviceId)
	{
		try{
		// Also capped at 100. Only rows whose USERID and DEVICEID columns match the given values
		// are counted.
		return SqlUtils.runQuery(ISQL.select+" * " + ISQL.from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_MESSAGES, space)+" " +
				ISQL.where+" "+IMessage.STATUS_READ+"=0 "+
				ISQL.and+" "+IMessage.FLOW+"=0"+
				ISQL.and+IUser.USERID+"='"+SqlUtils.escapeSql(userId)+"'"+
				ISQL.and+IUser.DEVICEID+"='"+SqlUtils.escapeSql(deviceId)+"'"+" LIMIT 100",
				database).size();		
		}catch(Exception e) {return 0;}
	}
	
	/**
	 * Detects a missing table by matching "not found" or "no such" in the error text. It clears
	 * the preference and saves preferences at once, so the next ensureSpaceTable call recreates
	 * the table.
	 */
	private static void clearPrefOnMissingTable(Throwable e , String space){
		if(e.getMessage().contains("not found") || e.getMessage().contains("no such"))
		{
			PreferencesService.setPref("smt-"+space, Boolean.FALSE.toString());
			PreferencesService.save();
			
		}
	}
	
}
