/*
 * Passes every audit call unchanged to one ShareAuditLogTable built over the given database
 * service. Each read or write therefore also runs that table's lazy per-space table creation.
 */
package com.eldanex.drive.common.audit;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;

public class ShareAuditLogService implements IShareAuditLogService
{
	ShareAuditLogTable salt;
	IDatabaseService dbService;
	
	public ShareAuditLogService(IDatabaseService dbService)
	{
		this.dbService = dbService;
		// The table helper shares this database service and keeps no per-space state, so one
		// instance serves every space.
		this.salt = new ShareAuditLogTable(dbService);
	}
	
	@Override
	public void addAuditLog(String spaceid, String userid, String ipaddress, long timestamp, String action, String fileuri) 
	{
		salt.addAuditLog(spaceid, userid, ipaddress, timestamp, action, fileuri);
	}

	@Override
	public IPagedResult getAuditLogs(String spaceid, String fileuri, long size) 
	{
		return salt.getAuditLogs(spaceid, fileuri, size);
	}

	@Override
	public IPagedResult getAuditLogs(String spaceid, long size) 
	{
		return salt.getAuditLogs(spaceid, size);
	}

	@Override
	public IPagedResult getAuditLogsByAction(String spaceid, String action, long size) 
	{
		return salt.getAuditLogsByAction(spaceid, action, size);
	}
}
