/*
 * Deprecated IFileTransferHandler implementation whose only member is a constructor taking the
 * core service, the share service and the share audit-log service.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.IFileTransferHandler;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;
import com.eldanex.drive.common.service.IShareService;

@Deprecated
public class ShareSpaceFileAuditHandler implements IFileTransferHandler {

	public ShareSpaceFileAuditHandler(IService coreService, IShareService shareService, IShareAuditLogService shareAuditLogService) {}
}
