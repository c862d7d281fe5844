/*
 * Keeps per-user, per-device file transfer status in three SQL tables: pending send, pending
 * receive and failed. The constructor creates the tables, migrates old columns and adds indexes,
 * and swallows each statement's error so construction always completes. Rows are addressed through
 * four key columns holding name-based UUIDs of the space, file, user and device ids, so most
 * deletes and lookups compare one column. insertStatus routes a status through tableForStatus, and
 * pending sends are fanned out to each member the members service returns. The list, exists and
 * page methods read rows back ordered by the nanoTime-based IDX column or a whitelisted column,
 * and the delete methods remove rows by file, space, user-device or single record.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the file status operations over SQL, with the keyword fragments used below (create,
 * select, where, limit and similar) and the table names supplied by the implemented interfaces.
 */
public final class FileStatusStore implements IFile, ISQL {

	/**
	 * Each key column stores a 36-character UUID string made by the matching hash helper below,
	 * which fits in the varchar(40) columns the constructor declares.
	 */
	private String primaryKeyColumn = "KEYSFUD"; //primary table key, file id, space and user_device
	private String fileUserKeyColumn = "KEYSUD"; //space, user and device
	private String fileKeyColumn = "KEYSF"; //file_id and space
	private String userDeviceKeyColumn = "KEYUD"; //user and device
	
	/**
	 * Runs every statement this class builds; all of them are plain SQL strings.
	 */
	private IDatabaseService databaseService;
	/**
	 * Gives access to the members and spaces services, used for pending-send fan-out and for
	 * reading a space's channel option.
	 */
	private ISQLService sqlService;
	
	/**
	 * Brings the schema up to date every time a store is built. First the three tables are created
	 * if missing, then old columns are migrated, then indexes and the channel column are added.
	 * Each statement sits in its own try, so a step that fails, such as adding a column that a
	 * freshly created table already has, does not stop the later steps.
	 */
	public FileStatusStore(ISQLService sqlService,IDatabaseService databaseService) {
		this.databaseService = databaseService;
		this.sqlService = sqlService;
		
		//Create tables
		String query = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
		+fileKeyColumn+varchar+"(40) NOT NULL, "+fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
		+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL, IDX "+bigint+" NOT NULL, "
		+" primary key("+primaryKeyColumn+"))";
		// The failed table built below has no IDX column, which is why insertRecord and the page
		// methods leave out IDX for the two failed statuses.
		try{databaseService.sqlExecute(query);}catch(Exception e){};		
		// Only the pending receive table carries the channel column, filled by insertRecord from
		// the space's channel option.
		String query2 = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
		+fileKeyColumn+varchar+"(40) NOT NULL, "+fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
		+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"
		+ "IDX "+bigint+" NOT NULL, " 
		+ISpace.SPACE_OPTION_CHANNEL+integer+" NOT NULL, "
		+" primary key("+primaryKeyColumn+"))";
		try{databaseService.sqlExecute(query2);}catch(Exception e){}
		String query3 = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSFAILED+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
				+fileKeyColumn+varchar+"(40) NOT NULL, "+fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
				+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"
						+ " primary key("+primaryKeyColumn+"))";
		try{databaseService.sqlExecute(query3);}catch(Exception e){}
		//Alter table for the added column
		try{
			// Drops the older INDEX column from both pending tables; on a table without it the
			// statement fails and the error is ignored.
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" drop COLUMN INDEX");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" drop COLUMN INDEX");
		}catch(Throwable e){}
		try{
			// Rows that already exist get the one nanoTime value read here as their IDX, so they
			// all share it and tie when sorted by IDX.
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" add IDX "+bigint+"default "+System.nanoTime()+" not null");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" add IDX "+bigint+"default "+System.nanoTime()+" not null");
		}catch(Throwable e){}
		//Create indexes for the table
		try{
			// Index on IDX backs the "order by IDX asc" used by the pending-send lists and the
			// default page ordering.
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"1 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"(IDX)");
		}catch(Exception e){}
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"1 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"(IDX)");
		}catch(Exception e){}
		try{
			// Index on the user-device key backs the pending receive lookups by channel, which
			// filter on that column.
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"2 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"("+this.userDeviceKeyColumn+")");
		}catch(Exception e){}
		//Migrate tables for the new channels column
		try{
			// Existing pending receive rows get channel 0, the same value existsPendingReceive
			// checks and the fallback insertRecord uses.
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" add "+ISpace.SPACE_OPTION_CHANNEL+" "+integer+"default "+0+" not null");
		}catch(Throwable e){}		
	}
		
	/**
	 * Repeats the table creation step of the constructor as a separate method; the statements are
	 * the same.
	 */
	private void createTables()
	{
		//Create tables
		String query = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
		+fileKeyColumn+varchar+"(40) NOT NULL, "+this.fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
		+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL, IDX "+bigint+" NOT NULL, "
		+" primary key("+primaryKeyColumn+"))";
		try{databaseService.sqlExecute(query);}catch(Exception e){};		
		String query2 = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
		+fileKeyColumn+varchar+"(40) NOT NULL, "+this.fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
		+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"
		+ "IDX "+bigint+" NOT NULL, " 
		+ISpace.SPACE_OPTION_CHANNEL+integer+" NOT NULL, "
		+" primary key("+primaryKeyColumn+"))";
		try{databaseService.sqlExecute(query2);}catch(Exception e){}
		String query3 = create + " " + table + " if not exists "+FileStatusStore.TABLE_FILESSTATUSFAILED+" ("+primaryKeyColumn+varchar+"(40) NOT NULL, "
				+fileKeyColumn+varchar+"(40) NOT NULL, "+this.fileUserKeyColumn+varchar+"(40) NOT NULL, "+userDeviceKeyColumn+varchar+"(40) NOT NULL, "
				+ISpace.SPACEID+" "+varchar+"(40) NOT NULL,"+IFile.FILEID+" "+varchar+"(40) NOT NULL, "
				+IFile.CREATED+" "+bigint+" NOT NULL, "+IUser.USERID+" "+varchar+"(75) NOT NULL, "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"
						+ " primary key("+primaryKeyColumn+"))";
		try{databaseService.sqlExecute(query3);}catch(Exception e){}
	}
	
	/**
	 * Repeats the constructor's column migration and IDX index steps, with each statement's error
	 * ignored.
	 */
	private void migrateColumns()
	{
		//Alter table for the added column
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" drop COLUMN INDEX");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" drop COLUMN INDEX");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+" add IDX "+bigint+"default "+System.nanoTime()+" not null");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" add IDX "+bigint+"default "+System.nanoTime()+" not null");
		}catch(Throwable e){}
		//Create indexes for the table
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"1 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"(IDX)");
		}catch(Exception e){}
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"1 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"(IDX)");
		}catch(Exception e){};
	}
	
	/**
	 * Adds the user-device key index on the pending receive table; "if not exists" lets it run
	 * more than once.
	 */
	private void createUserIndex()
	{
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"2 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"("+this.userDeviceKeyColumn+")");
		}catch(Exception e){}
	}
	
	/**
	 * Adds the channel column with default 0 to the pending receive table; the statement fails
	 * harmlessly once the column exists.
	 */
	private void addChannelColumn()
	{
		try{
			this.databaseService.sqlExecute(alter+table+" "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+" add "+ISpace.SPACE_OPTION_CHANNEL+" "+integer+"default "+0+" not null");
		}catch(Throwable e){}
	}
	
	/**
	 * Indexes the created timestamp on both pending tables, for ordering by that column; the
	 * failed table gets no such index.
	 */
	private void createCreatedIndex()
	{
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"3 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGSEND+"("+IFile.CREATED+")");
		}catch(Throwable e){}
		try{
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"3 on "+FileStatusStore.TABLE_FILESSTATUSPENDINGRECEIVE+"("+IFile.CREATED+")");
		}catch(Throwable e){}
	}
	
	/**
	 * For a pending send, the idUser and idDevice arguments are ignored: one row is written for
	 * each member returned by the members service, and true comes back even if the list is empty
	 * or every insert failed. Any other status writes a single row and returns insertRecord's
	 * result.
	 */
	public boolean insertStatus(String idSpace,String idFile,String idUser,String idDevice,byte status,long created)
	{
		if(status==IFile.FILE_STATUS_PENDING_SEND)
		{
			//A pending send is recorded for every member of the space
			List<Map<String,String>> l = this.sqlService.getMembersService().getMembers(idSpace);
			if(!l.isEmpty())
			{
				// Each member map is read for its user id and device id; an insert error for one
				// member is swallowed so the remaining members are still written.
				for(Map m : l)
				{		
					try
					{
						insertRecord(idSpace,idFile,(String)m.get(IUser.USERID),(String)m.get(IUser.DEVICEID),status,created);
					}catch(Exception e){};
				}
			}
			return true;
		}	
		return insertRecord(idSpace,idFile,idUser,idDevice,status,created);
	}
		
	/**
	 * Builds one INSERT for the table that tableForStatus picks, with the column list and value
	 * list kept in the same order. Returns false for the device named "default", for a status that
	 * has no table, or when the statement fails.
	 */
	private boolean insertRecord(String idSpace,String idFile,String idUser,String idDevice,byte status,long created)
	{
		if(idDevice.equalsIgnoreCase("default"))return false;
		StringBuilder q = new StringBuilder();
		try
		{
			q.append(insert).append(" into ").append(tableForStatus(status));
			q.append(" (").append(this.primaryKeyColumn).append(",").append(this.fileKeyColumn).append(",").append(this.fileUserKeyColumn).append(",").append(this.userDeviceKeyColumn)
			.append(",").append(ISpace.SPACEID)
			.append(",").append(IFile.FILEID)
			.append(",").append(IFile.CREATED).append(",")
			.append(IUser.USERID).append(",")
			.append(IUser.DEVICEID);
			// IDX is written only for the two pending tables, since the failed table has no such
			// column.
			if(status!=IFile.FILE_STATUS_SEND_FAILED && status!=IFile.FILE_STATUS_RECEIVE_FAILED)q.append(",IDX");
			if(status==IFile.FILE_STATUS_PENDING_RECEIVE)
			{
				q.append(",").append(ISpace.SPACE_OPTION_CHANNEL);
			}
			q.append(")");
			q.append("  VALUES (");
			// The four hashed keys go in unescaped because a UUID string holds only hex digits and
			// hyphens; the raw ids below pass through escapeSql because they can contain quotes.
			q.append("'").append(hashFileUserDevice(idSpace,idFile,idUser,idDevice)).append("',");
			q.append("'").append(hashFile(idSpace,idFile)).append("',");
			q.append("'").append(hashFileUser(idSpace,idUser,idDevice)).append("',");
			q.append("'").append(hashUserDevice(idUser,idDevice)).append("',");
			q.append("'").append(SqlUtils.escapeSql(idSpace)).append("',");
			q.append("'").append(SqlUtils.escapeSql(idFile)).append("',");
			q.append(created).append(",");
			q.append("'").append(SqlUtils.escapeSql(idUser)).append("',");
			q.append("'").append(SqlUtils.escapeSql(idDevice)).append("'");
			// System.nanoTime gives IDX a rising value within one running JVM, so readers ordering
			// by IDX get insertion order; for example rows written at 1000 and 2500 come back in
			// that order.
			if(status!=IFile.FILE_STATUS_SEND_FAILED && status!=IFile.FILE_STATUS_RECEIVE_FAILED)q.append(",").append(Long.toString(System.nanoTime()));
			int channel = 0;
			if(status==IFile.FILE_STATUS_PENDING_RECEIVE)
			{
				// A channel option "3" stores 3; a missing or non-numeric option makes the parse
				// throw, and the row keeps channel 0.
				try{channel=Integer.parseInt(this.sqlService.getSpacesService().getSpaceOption(idSpace,ISpace.SPACE_OPTION_CHANNEL));}catch(Exception e){}
				q.append(",").append(Integer.toString(channel));
			}
			q.append(")");
			this.databaseService.sqlExecute(q.toString());
			return true;
		}catch(Exception e){};
		return false;
	}
	
	/**
	 * Removes every row of a file in the table for the given status, for all users and devices,
	 * because it matches the file key, which is built from space and file only. Sent and received
	 * statuses match no branch, so nothing is deleted for them.
	 */
	private void deleteStatusRecord(String idSpace,String idFile,byte status)
	{
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE)
		{
			this.deleteFileFromTable(TABLE_FILESSTATUSPENDINGRECEIVE,idSpace,idFile);
		}
		else if(status==IFile.FILE_STATUS_PENDING_SEND)
		{
			this.deleteFileFromTable(TABLE_FILESSTATUSPENDINGSEND,idSpace,idFile);
		}
		else if(status==IFile.FILE_STATUS_SEND_FAILED || status==IFile.FILE_STATUS_RECEIVE_FAILED)
		{
			this.deleteFileFromTable(TABLE_FILESSTATUSFAILED,idSpace,idFile);
		}
	}
	
	/**
	 * Clears a file from all three tables; each delete swallows its own error, so one failing
	 * table does not block the others.
	 */
	public void deleteFileFromAll(String idSpace,String idFile)
	{
		this.deleteFileFromTable(TABLE_FILESSTATUSPENDINGRECEIVE,idSpace,idFile);
		this.deleteFileFromTable(TABLE_FILESSTATUSPENDINGSEND,idSpace,idFile);
		this.deleteFileFromTable(TABLE_FILESSTATUSFAILED,idSpace,idFile);
	}
	
	private void deleteFileFromTable(String table,String idSpace,String idFile)
	{
		try
		{
			// Matches on the hashed space and file key, so the ids need no escaping here.
			String q = delete + " " + from + " " + table +" "+where+" "+fileKeyColumn+"='"+hashFile(idSpace,idFile)+"'";
			this.databaseService.sqlExecute(q);		
		}catch(Exception e){};
	}
	
	public void deleteSpaceFromAll(String idSpace)
	{
		this.deleteSpaceFromTable(TABLE_FILESSTATUSPENDINGRECEIVE, idSpace);
		this.deleteSpaceFromTable(TABLE_FILESSTATUSPENDINGSEND, idSpace);
		this.deleteSpaceFromTable(TABLE_FILESSTATUSFAILED, idSpace);
	}
	
	private void deleteSpaceFromTable(String table,String idSpace)
	{
		try
		{
			// Matches the raw space id column, escaped because the id is placed inside quotes.
			String q = delete + " " + from + " "+table+" "+where+" "+ISpace.SPACEID+"='"+SqlUtils.escapeSql(idSpace)+"'";
			this.databaseService.sqlExecute(q);
		}catch(Exception e){};
	}
	
	public void deleteUserFromAll(String idSpace,String idUser,String idDevice)
	{
		this.deleteByFileUserHash(TABLE_FILESSTATUSPENDINGRECEIVE,idSpace,idUser,idDevice);
		this.deleteByFileUserHash(TABLE_FILESSTATUSPENDINGSEND,idSpace,idUser,idDevice);
		this.deleteByFileUserHash(TABLE_FILESSTATUSFAILED,idSpace,idUser,idDevice);
	}
	
	/**
	 * Deletes a user device's rows within one space, matching the key hashed from space, user and
	 * device.
	 */
	private void deleteByFileUserHash(String table,String idSpace,String idUser,String idDevice)
	{
		try
		{
			String q = delete + " " + from + " " + table +" "+where+" "+fileUserKeyColumn+"='"+hashFileUser(idSpace, idUser, idDevice)+"'";
			this.databaseService.sqlExecute(q);
		}catch(Exception e){};
	}
	
	/**
	 * Deletes at most one row, since the primary key is the hash of all four ids.
	 */
	private void deleteRecordByHash(String table,String idSpace,String idFile,String idUser,String idDevice)
	{
		try
		{
			String q = delete + " " + from + " " + table +" "+where+" "+primaryKeyColumn+"='"+hashFileUserDevice(idSpace, idFile, idUser, idDevice)+"'";
			this.databaseService.sqlExecute(q);
		}catch(Exception e){}
	}
	
	/**
	 * Removes a user device from every space at once by matching the hash of user and device
	 * alone.
	 */
	public void deleteUserDeviceFromAll(String idUser,String idDevice)
	{
		this.deleteUserFromTable(TABLE_FILESSTATUSPENDINGRECEIVE, idUser, idDevice);
		this.deleteUserFromTable(TABLE_FILESSTATUSPENDINGSEND, idUser, idDevice);
		this.deleteUserFromTable(TABLE_FILESSTATUSFAILED, idUser, idDevice);
	}
	
	private void deleteUserFromTable(String table,String idUser,String idDevice)
	{
		try
		{
			String q = delete + " " + from + " "+table+" "+where+" "+userDeviceKeyColumn+"='"+hashUserDevice(idUser, idDevice)+"'";
			this.databaseService.sqlExecute(q);
		}catch(Exception e){}
	}
	
	/**
	 * Returns up to limit pending-send rows for one user device in one space, oldest IDX first; on
	 * any error an empty list is returned instead of an exception.
	 */
	public List<Map<String,String>> listPendingSendByFileUser(String idSpace,String idUser,String idDevice,long limit)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND).append(where).append(this.fileUserKeyColumn).append("='").append(hashFileUser(idSpace,idUser,idDevice)).append("'");
			q.append(orderby).append("IDX asc ");
			q.append(ISQL.limit).append(limit);
			return this.databaseService.sqlQuery(q.toString());
		}catch(Exception e){}
		return new ArrayList<Map<String,String>>(0);
	}
	
	/**
	 * Same as listPendingSendByFileUser but across all spaces, matching the user-device key.
	 */
	public List<Map<String,String>> listPendingSendByUser(String idUser,String idDevice,long limit)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND).append(where).append(this.userDeviceKeyColumn).append("='").append(hashUserDevice(idUser,idDevice)).append("'");
			q.append(orderby).append("IDX asc ");
			q.append(ISQL.limit).append(limit);
			return this.databaseService.sqlQuery(q.toString());
		}catch(Exception e){}
		return new ArrayList<Map<String,String>>(0);
	}
	
	/**
	 * Resolves the space's channel option with the same fallback to 0 as insertRecord, then checks
	 * for pending receive rows on that channel.
	 */
	public boolean existsInSpaceChannel(String idSpace,String idUser,String idDevice)
	{
		int channel = 0;
		try{channel=Integer.parseInt(this.sqlService.getSpacesService().getSpaceOption(idSpace,ISpace.SPACE_OPTION_CHANNEL));}catch(Exception e){}
		return existsInChannel(channel,idUser,idDevice);
	}
	
	/**
	 * Channel 0 is the channel used when a space has no numeric channel option.
	 */
	private boolean existsPendingReceive(String idUser,String idDevice)
	{
		return existsInChannel(0,idUser,idDevice);
	}
	
	public boolean existsInChannel(int channel,String idUser,String idDevice)
	{
		// Asks for at most one row with no ordering, so only emptiness matters.
		return !listReceiveByChannel(channel,idUser,idDevice,1,null,false).isEmpty();
	}
		
	/**
	 * Returns up to limit pending receive rows for a user device on one channel. The sort column
	 * is used only when isColumn accepts it, because it is spliced into the SQL unquoted;
	 * otherwise the database's own row order applies. Unlike the other readers, a failure prints a
	 * stack trace before the empty list is returned.
	 */
	public List<Map<String,String>> listReceiveByChannel(int channel,String idUser,String idDevice,long limit,String filterField,boolean ascending)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGRECEIVE).append(where).append(this.userDeviceKeyColumn).append("='").append(hashUserDevice(idUser,idDevice)).append("'");
			q.append(and).append(ISpace.SPACE_OPTION_CHANNEL).append("=").append(channel);			
			if(filterField!=null && !filterField.isEmpty() && isColumn(filterField))
			{
				q.append(orderby).append(filterField);
				if(ascending)
				{
					q.append(" asc ");
				}
				else
				{
					q.append(" desc ");
				}
			}
			q.append(ISQL.limit).append(limit);
			return this.databaseService.sqlQuery(q.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return new ArrayList<Map<String,String>>(0);
	}
	
	/**
	 * Like listReceiveByChannel but limited to one space through the space-user-device key.
	 */
	private List<Map<String,String>> listReceiveByFileUserChannel(int channel,String idSpace,String idUser,String idDevice,long limit,String filterField,boolean ascending)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGRECEIVE).append(where).append(this.fileUserKeyColumn).append("='").append(hashFileUser(idSpace,idUser,idDevice)).append("'");
			q.append(and).append(ISpace.SPACE_OPTION_CHANNEL).append("=").append(channel);
			if(filterField!=null && !filterField.isEmpty() && isColumn(filterField))
			{
				q.append(orderby).append(filterField);
				if(ascending)
				{
					q.append(" asc ");
				}
				else
				{
					q.append(" desc ");
				}
			}
			q.append(ISQL.limit).append(limit);
			return this.databaseService.sqlQuery(q.toString());
		}catch(Exception e){}
		return new ArrayList<Map<String,String>>(0);
	}
	
	/**
	 * Builds the same query as listReceiveByChannel without a limit and hands it to PagedResult,
	 * which pages it by pageSize. Returns null, not an empty result, if building the query or the
	 * pager throws.
	 */
	public IPagedResult pageReceiveByChannel(int channel,String idUser,String idDevice,long pageSize,String filterField,boolean ascending)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGRECEIVE).append(where).append(this.userDeviceKeyColumn).append("='").append(hashUserDevice(idUser,idDevice)).append("'");
			q.append(and).append(ISpace.SPACE_OPTION_CHANNEL).append("=").append(channel);
			if(filterField!=null && !filterField.isEmpty() && isColumn(filterField))
			{
				q.append(orderby).append(filterField);
				if(ascending)
				{
					q.append(" asc ");
				}
				else
				{
					q.append(" desc ");
				}
			}
			return new PagedResult(this.databaseService,q.toString(),pageSize);
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Returns at most one pending-send row for the user device in the space, enough for sendExists
	 * to test presence.
	 */
	public List<Map<String,String>> listSendByFileUser(String idSpace,String idUser,String idDevice)
	{
		try
		{
			StringBuilder q = new StringBuilder();
			q.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND).append(where).append(this.fileUserKeyColumn).append("='").append(hashFileUser(idSpace,idUser,idDevice)).append("'");
			q.append(limit).append(1l);
			return this.databaseService.sqlQuery(q.toString());
		}catch(Exception e){}
		return new ArrayList<Map<String,String>>(0);
	}
	
	private boolean sendExists(String idSpace,String idUser,String idDevice)
	{
		return !listSendByFileUser(idSpace,idUser,idDevice).isEmpty();
	}
	
	public void deleteStatusRecordByHash(String idSpace,String idFile,String idUser,String idDevice,byte status)
	{
		try
		{			
			String table = tableForStatus(status);
			deleteRecordByHash(table,idSpace,idFile,idUser,idDevice);
		}catch(Exception e){};
	}
	
	/**
	 * True when any pending receive row exists for the file, for any user; a failed count query
	 * reads as false.
	 */
	public boolean hasReceiveBySpace(String idSpace,String idFile)
	{
		try
		{			
			String q = select + " count(*) " + from + TABLE_FILESSTATUSPENDINGRECEIVE + " " + where + " "+this.fileKeyColumn+"='"+hashFile(idSpace, idFile)+"'";
			if(this.databaseService.sqlRecordCount(q)>0)
			{
				return true;
			}
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * Fetches the file id of every pending-send row for the user device, in every space, and
	 * compares each with idFile ignoring case. A query error, or a row whose file id is missing,
	 * ends in false.
	 */
	public boolean hasSendFile(String idFile,String idUser,String idDevice)
	{
		try
		{
			String q = select + IFile.FILEID + from + TABLE_FILESSTATUSPENDINGSEND + " " + where + " "+this.userDeviceKeyColumn+"='"+hashUserDevice(idUser,idDevice)+"'";
			for(Map<String,String> m : this.databaseService.sqlQuery(q))
			{				
				if(m.get(IFile.FILEID).equalsIgnoreCase(idFile))return true;
			}
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * Pending-send counterpart of hasReceiveBySpace, counting rows on the space-and-file key.
	 */
	public boolean hasSendBySpace(String idSpace,String idFile)
	{
		try
		{
			String q = select + " count(*) " + from + TABLE_FILESSTATUSPENDINGSEND + " " + where + " "+this.fileKeyColumn+"='"+hashFile(idSpace, idFile)+"'";
			if(this.databaseService.sqlRecordCount(q)>0)
			{
				return true;
			}
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * Every hash helper joins its parts with no separator and makes a name-based (MD5, version 3)
	 * UUID from the bytes, so equal inputs always give equal keys. For example hashFile("s1","f1")
	 * hashes "s1f1", the same string as hashFile("s","1f1"). getBytes uses the platform default
	 * charset.
	 */
	private static String hashUserDevice
	(
		String idUser,
		String idDevice
	)
	{
		StringBuilder key = new StringBuilder();
		key.append(idUser).append(idDevice);
		return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
	}
	
	private static String hashFileUserDevice
	(
		String idSpace,
		String idFile,
		String idUser,
		String idDevice
	)
	{
		StringBuilder key = new StringBuilder();
		key.append(idSpace).append(idFile).append(idUser).append(idDevice);
		return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
	}
	
	private static String hashFileUser
	(	
		String idSpace,
		String idUser,
		String idDevice		
	)
	{
		StringBuilder key = new StringBuilder();
		key.append(idSpace).append(idUser).append(idDevice);
		return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
	}
	
	private static String hashFile
	(
		String idSpace,
		String idFile
	)
	{
		StringBuilder key = new StringBuilder();
		key.append(idSpace).append(idFile);
		return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
	}
	
	/**
	 * Maps a status to its table: received shares the pending receive table and sent shares the
	 * pending send table. Any other value throws, which the inserting and deleting callers catch
	 * and the page methods pass on.
	 */
	private static String tableForStatus(byte status) throws Exception
	{
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED)
		{
			return TABLE_FILESSTATUSPENDINGRECEIVE;
		}
		else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT)
		{
			return TABLE_FILESSTATUSPENDINGSEND;
		}
		else if(status==IFile.FILE_STATUS_SEND_FAILED || status==IFile.FILE_STATUS_RECEIVE_FAILED)
		{
			return TABLE_FILESSTATUSFAILED;
		}
		throw new Exception("Status table does not exist: "+String.valueOf(status));
	}
	
	/**
	 * Accepts a sort field only if, once trimmed, it equals one of the table's column names
	 * ignoring case; callers then append the field as passed, since it becomes raw SQL.
	 */
	private boolean isColumn(String name)
	{
		String n = name.trim();
		String[] columns = {primaryKeyColumn,fileKeyColumn,fileUserKeyColumn,userDeviceKeyColumn,ISpace.SPACEID,IFile.FILEID,IFile.CREATED,IUser.USERID,IUser.DEVICEID,"IDX",ISpace.SPACE_OPTION_CHANNEL};
		for(String c : columns)
		{
			if(c.trim().equalsIgnoreCase(n))return true;
		}
		return false;
	}
	
	/**
	 * Pages every row of one status table, sorted by an accepted orderBy field. Without one, rows
	 * in the failed table keep the database's order because that table has no IDX.
	 */
	public IPagedResult pageStatusRecords(String orderBy,boolean asc,byte status,long pageSize) throws Exception
	{
		String q = select + " * " + from + " " + tableForStatus(status);
		StringBuilder b = new StringBuilder();
		b.append(q);
		if(orderBy!=null && !orderBy.isEmpty() && isColumn(orderBy))
		{
			b.append(orderby).append(orderBy).append(asc?" asc ":" desc ");
		}
		else if(status!=IFile.FILE_STATUS_SEND_FAILED && status!=IFile.FILE_STATUS_RECEIVE_FAILED)
		{
			// Without an accepted sort field, pending rows come in insertion order.
			b.append(orderby+"IDX asc ");
		}
		return new PagedResult(this.databaseService,b.toString(),pageSize);
	}
	
	/**
	 * Same as pageStatusRecords, restricted to one space by the escaped space id.
	 */
	public IPagedResult pageRecordsBySpace(String orderBy,boolean asc,String idSpace,byte status,long pageSize) throws Exception
	{
		String q = select + " * " + from + " " + tableForStatus(status) + where + ISpace.SPACEID + "='" + SqlUtils.escapeSql(idSpace) + "'";
		StringBuilder b = new StringBuilder();
		b.append(q);
		if(orderBy!=null && !orderBy.isEmpty() && isColumn(orderBy))
		{
			b.append(orderby).append(orderBy).append(asc?" asc ":" desc ");
		}
		else if(status!=IFile.FILE_STATUS_SEND_FAILED && status!=IFile.FILE_STATUS_RECEIVE_FAILED)
		{
			b.append(orderby+"IDX asc ");
		}
		return new PagedResult(this.databaseService,b.toString(),pageSize);
	}
	
	/**
	 * A null idUser or idDevice drops that filter, so passing both as null pages the whole space.
	 * No caller sort is taken: pending tables sort by IDX and the failed table is left unordered.
	 */
	public IPagedResult pageRecordsByUserDevice(String idSpace,byte status,String idUser,String idDevice,long pageSize) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append(select + " * " + from + " " + tableForStatus(status) + where + ISpace.SPACEID + "='" + SqlUtils.escapeSql(idSpace) + "'");
		if(idUser!=null)
		{
			sb.append(and).append(IUser.USERID+"='"+SqlUtils.escapeSql(idUser)+"'");
		}
		if(idDevice!=null)
		{
			sb.append(and).append(IUser.DEVICEID+"='"+SqlUtils.escapeSql(idDevice)+"'");
		}
		if(status!=IFile.FILE_STATUS_SEND_FAILED && status!=IFile.FILE_STATUS_RECEIVE_FAILED)sb.append(orderby+"IDX asc ");
		return new PagedResult(this.databaseService,sb.toString(),pageSize);
	}
	
	/**
	 * Deletes every row of the pending receive table, for all spaces, users and channels; an error
	 * is swallowed.
	 */
	public void clearReceiveTable()
	{
		try
		{
			String q = delete + from + TABLE_FILESSTATUSPENDINGRECEIVE;
			this.databaseService.sqlExecute(q);		
		}catch(Exception e){};
	}
	
}
