/*
 * Deletes a file in a space. It removes the file's record, deletes the stored file at the record's
 * URI with H2's FileUtils, and writes a SHARE_ACTION_DELETE audit entry carrying the sender, the
 * request's IP address and the URI. The request carries the user, space, IP and file id.
 * processRequest does the work by calling processResponse, and no reply is sent.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;

import java.util.Map;

import org.h2.store.fs.FileUtils;

public class MSG_SHARE_FILE_DELETE {

	public static String createRequest(final String spaceid, final String fileid, final String ip,
			final String loggedInUserId) {
		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID,loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(INetwork.IP, ip));
		sb.append(XMLUtil.xmlTag(IFile.FILEID, fileid));
		
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareAuditLogService auditLogService) {
		// Exceptions from reading the tags escape processResponse's own catch and are dropped here
		// without any output.
		try {
			processResponse(fromUserid, fromDeviceId, mesg, service, auditLogService);
		} catch (Exception e) {
		}
	}

	public static void processResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareAuditLogService auditLogService ) {
			
			String spaceid = mesg.getNodeText("/content/"+ ISpace.SPACEID );
			String userid = mesg.getNodeText("/content/" + IUser.USERID);
			String ipaddress = mesg.getNodeText("/content/" + INetwork.IP );
			String fileid = mesg.getNodeText("/content/" + IFile.FILEID);
			
			 try {
				 // The record is read before deleteFile because its URI is still needed
				 // afterwards, both to find the stored file and to label the audit entry.
				 Map<String, String> fileDb= service.getFilesService().getFile(spaceid, fileid);
				service.getFilesService().deleteFile(spaceid, fileid);

				//delete file on server
				FileUtils.delete(fileDb.get(com.eldanex.base.service.IFile.URI));

				// The audit entry is written only after both deletes succeed; any earlier
				// exception skips it and is printed. The actor recorded is fromUserid, the message
				// sender.
				auditLogService.addAuditLog(spaceid, fromUserid, ipaddress,
						System.currentTimeMillis(),
						"SHARE_ACTION_DELETE", fileDb.get(com.eldanex.base.service.IFile.URI));

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

}
