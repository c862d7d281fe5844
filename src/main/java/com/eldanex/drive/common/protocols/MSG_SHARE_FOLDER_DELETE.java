package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_FOLDER_DELETE {

	public static String createRequest(final String spaceid, final String folderid, final String ip,
			final String loggedInUserId) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(INetwork.IP, ip));
		sb.append(XMLUtil.xmlTag(IFile.FOLDERID, folderid));
		return sb.toString();
	}

	/**
	 * Deletes the folder from disk and from the space, and audits it.
	 */
	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IService service, IShareService shareService, IShareAuditLogService auditLogService) {
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String userid = fromUserid;
		String ipaddress = mesg.getNodeText("/content/" + INetwork.IP);
		String folderid = mesg.getNodeText("/content/" + IFile.FOLDERID);
		try {
			String uri = service.getFilesService().getFolder(spaceid, folderid).get(IFile.URI);
			shareService.deleteFolder(spaceid, folderid);
			auditLogService.addAuditLog(spaceid, userid, ipaddress, System.currentTimeMillis(),
					"SHARE_ACTION_DELETE", uri);
		} catch (Exception e) {
		}
	}

}
