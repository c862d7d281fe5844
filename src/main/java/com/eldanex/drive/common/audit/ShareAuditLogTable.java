/*
 * Stores share audit entries in a separate SQL table for each space, building every statement as a
 * string from the keyword constants of ISQL. Each add and read first calls createTables, which
 * creates the space's table once and records that in a preference flag keyed by space id, so later
 * calls skip the DDL. deleteTables clears that flag before dropping the table, so the next access
 * recreates it. Inserts quote values by doubling single quotes. Reads escape their filter value
 * through SQLUtil and hand the query to PagedResult, which returns newest entries first.
 */
package com.eldanex.drive.common.audit;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.SQLUtil;

import java.util.UUID;

public class ShareAuditLogTable implements ISQL
{
	IDatabaseService databaseService;
	
	/**
	 * Base name only; SQLUtil.tableNameAndIDToString combines it with the space id, so each space
	 * gets its own table.
	 */
	String TABLE_SPACE_SHAREAUDIT_LOG = "shareauditlog";
	
	String LOGID = "logid";
	String SHAREACTON = "action";
	
	public ShareAuditLogTable(IDatabaseService databaseService)
	{
		this.databaseService = databaseService;
	}
	
	public void createTables(String spaceid)
	{
		// The CREATE runs only while this space's flag is not true. The flag is set only after the
		// statement succeeds, so a failed creation is retried on the next call. IF NOT EXISTS
		// makes a rerun harmless.
		if (!PreferencesService.getBooleanPref("spaceauditlogtable-" + spaceid, false))
		{
			
			try
			{
				String shareauditlog_create_table = create + " " + table + " " +
						"if not exists " + SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid) +
						" " +
				"(" +
					LOGID + " " + varchar + "(40) NOT NULL, " +
					IUser.USERID + " " + varchar + "(75), " +
					SHAREACTON + " " + varchar + "(40) NOT NULL, " +
					INetwork.DETECTEDIP + " " + varchar + "(50), " +
					IUser.CREATED + " " + bigint + "NOT NULL, " +
					IFile.URI + " " + varchar + "(400) NOT NULL " +
				")";

				databaseService.sqlExecute(shareauditlog_create_table);
				PreferencesService.setPref("spaceauditlogtable-" + spaceid, Boolean.TRUE.toString());
			} catch (Exception nosuchtableexception) {}
		}
	}
	
	public void addAuditLog(String spaceid, String userid, String ipaddress, long timestamp, String action, String fileuri) 
	{
		createTables(spaceid);
		
		// A null IP or any string that fails the IPv4 check, IPv6 included, is stored as the
		// loopback address.
		if (ipaddress == null || !NetworkService.isValidIPv4(ipaddress))
			ipaddress = "127.0.0.1";
		
		String timestamp_str = String.valueOf(timestamp);
		
		// create insert query
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid));
		
		// Single quotes are doubled so the values can sit inside quoted SQL literals. fileuri must
		// not be null here, because contains is called on it. A null userid or action is appended
		// as the text null.
		if(fileuri.contains("'"))
		{
			fileuri = fileuri.replaceAll("'", "''");
		}
		
		if(userid != null && userid.contains("'"))
		{
			userid = userid.replaceAll("'", "''");
		}
		
		if(action != null && action.contains("'"))
		{
			action = action.replaceAll("'", "''");
		}
		
		sb.append(" ").append("(").
		append(LOGID).append(",").
		append(IUser.USERID).append(",").
		append(SHAREACTON).append(",").
		append(INetwork.DETECTEDIP).append(",").
		append(IUser.CREATED).append(",").
		append(IFile.URI).append(")");

		// The log id is a fresh random UUID per call. The timestamp goes in unquoted as a number:
		// a timestamp of 42 is written as 42 between the IP and URI literals.
		sb.append(" ").append(" VALUES ").append("(").
		append("'").append(UUID.randomUUID()).append("'").append(",").
		append("'").append(userid).append("'").append(",").
		append("'").append(action).append("'").append(",").
		append("'").append(ipaddress).append("'").append(",").
		append(timestamp_str).append(",").
		append("'").append(fileuri).append("'").append(")");
		
		try
		{
			databaseService.sqlExecute(sb.toString());
		}
		catch(Exception e)
		{
			// If the failure message mentions USERAGENT, the table's useragent column is dropped,
			// but the failed entry is not inserted again. Other insert failures are ignored.
			if(e.getMessage().contains("USERAGENT"))
			{
				StringBuilder sqlDropColumnUserAgent = new StringBuilder();
				sqlDropColumnUserAgent.append(alter).append(" ").append(table).append(" ").append(SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid)).append(" ").append(drop).append(" ").append("column").append(" ").append("useragent");
				
				try
				{
					databaseService.sqlExecute(sqlDropColumnUserAgent.toString());
				}
				catch(Exception ex)
				{
					// do nothing
				}
			}
		}
	}
	
	public IPagedResult getAuditLogs(String spaceid, String fileuri, long size)
	{
		createTables(spaceid);
		
		// The URI is escaped with SQLUtil, whereas addAuditLog doubles quotes itself.
		fileuri = SQLUtil.sqlEscape(fileuri);
		
		// build query
		String query = new StringBuilder().append(select).append(" * ").append(from).append(" ").append(SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid)).append(" ").append(where).append(" ").append(IFile.URI).append("=").append("'").append(fileuri).append("'").append(" ").append(orderby).append(" ").append(IUser.CREATED).append(" ").append(" desc ").toString();
		return new PagedResult(this.databaseService, query, size);
	}
	
	public IPagedResult getAuditLogsByAction(String spaceid, String action, long size)
	{
		createTables(spaceid);
		
		action = SQLUtil.sqlEscape(action);
		
		// build query
		String query = new StringBuilder().append(select).append(" * ").append(from).append(" ").append(SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid)).append(" ").append(where).append(" ").append(SHAREACTON).append("=").append("'").append(action).append("'").append(" ").append(orderby).append(" ").append(IUser.CREATED).append(" ").append(" desc ").toString();
		// Same shape as the URI query, but filters on the action column.
		return new PagedResult(this.databaseService, query, size);
	}
	
	public IPagedResult getAuditLogs(String spaceid, long size)
	{
		createTables(spaceid);
		
		// build query
		String query = new StringBuilder().append(select).append(" * ").append(from).append(" ").append(SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid)).append(" ").append(orderby).append(" ").append(IUser.CREATED).append(" ").append(" desc ").toString();
		return new PagedResult(this.databaseService, query, size);
	}
	
	/**
	 * Drops the space's table without touching the creation flag. Errors are printed rather than
	 * thrown.
	 */
	public void deleteAuditLogs(String spaceid)
	{
		try
		{
			String query = drop + " " + table + " " + SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid);
			databaseService.sqlExecute(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void deleteTables(String spaceid)
	{
		// The flag is reset before the drop, so even if the drop fails, the next createTables call
		// runs CREATE IF NOT EXISTS again.
		PreferencesService.setPref("spaceauditlogtable-" + spaceid, Boolean.FALSE.toString());
		
		try 
		{
			databaseService.sqlExecute(drop + " " + table + " " + SQLUtil.tableNameAndIDToString(TABLE_SPACE_SHAREAUDIT_LOG, spaceid));
			
		} 
		catch (Exception nosuchtableexception) 
		{
			// do nothing
		}
	}
}
