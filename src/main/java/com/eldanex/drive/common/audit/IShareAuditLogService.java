/*
 * Declares how share audit entries are recorded per space and read back as paged results: all of a
 * space's entries, one URI's entries, or one action's entries.
 */
package com.eldanex.drive.common.audit;

import com.eldanex.base.util.IPagedResult;

public interface IShareAuditLogService
{
	public void addAuditLog(String spaceid, String userid, String ipaddress, long timestamp, String action, String uri);
	public IPagedResult getAuditLogs(String spaceid, String uri, long pagesize);
	public IPagedResult getAuditLogs(String spaceid, long pagesize);
	public IPagedResult getAuditLogsByAction(String spaceid, String action, long pagesize);
}
