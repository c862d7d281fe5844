/*
 * Creates a subfolder inside a share's download folder and returns the folder listing of the
 * share. createRequest sends the user, user agent, IP, queue, space id, parent folder id and the
 * new folder's relative path. processRequest runs createResponse and replies with the files-reply
 * message type on the queue given in the request. processResponse reads the folder elements back
 * into maps. Creation happens only when the target does not exist yet and stays inside the share
 * folder. The listing is returned either way.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MSG_SHARE_NEW_FOLDER_ADD {

	public static String createRequest(String spaceid, String folderid,
			String folderRelPath, String ip, String userAgent,
			String loggedInUserId, String queue) {

		StringBuilder sb = new StringBuilder();


		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag("USERAGENT", userAgent));
		sb.append(XMLUtil.xmlTag(INetwork.IP, ip));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(com.eldanex.base.service.IFile.PARENTURIID, folderid));
		// NAME holds a path relative to the share folder, so it may name nested folders, which
		// mkdirs creates below.
		sb.append(XMLUtil.xmlTag("NAME", folderRelPath));

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareAuditLogService shareAuditLogService) {

		try {

			String temp_queue = mesg.getNodeText("/content/"
					+ com.eldanex.base.service.IMessage.QUEUE);

			String response = MSG_SHARE_NEW_FOLDER_ADD
					.createResponse(fromUserid, fromDeviceId, mesg, service, shareAuditLogService);

			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_FILES_REPLY,
					response, temp_queue);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Creates the named folder in the space if it does not exist yet and
	 * returns the folder listing of the space.
	 */
	public static String createResponse(String fromUserid,
			String fromDeviceId, XMLObject mesg, IService service, IShareAuditLogService auditLogService) {

		StringBuilder sb = new StringBuilder();

		String userid = fromUserid;
		String ipaddress = mesg.getNodeText("/content/" + INetwork.IP);

		String spaceid = mesg.getNodeText("/content/"
				+ ISpace.SPACEID);
		String folderid = mesg.getNodeText("/content/"
				+ com.eldanex.base.service.IFile.PARENTURIID);
		String name = mesg.getNodeText("/content/"
				+ "NAME");

		Map<String, String> space = service.getSpaceService().getSpaceById(
				spaceid);

		// The share folder is found from the space's owner, subject and id, so the space must
		// exist for this lookup to work.
		File folder = service.getDownloadService().getDownloadSpaceFolder(
				space.get(ISpace.OWNER), space.get(ISpace.SUBJECT), spaceid);

		File new_folder = new File(folder, name);

		// create folder if not exists
		// and insert into file table
		if (!new_folder.exists() && isInsideFolder(folder, new_folder)) {

			new_folder.mkdirs();

			// The folder id is a name-based UUID of the absolute path, so the same path always
			// gives the same id. Size and count start at zero.
			service.getFilesService().addFolder(
					spaceid,
					UUID.nameUUIDFromBytes(
							new_folder.getAbsolutePath().getBytes())
							.toString(), new_folder.getAbsolutePath(), 0L, 0L,
					new_folder.lastModified(), com.eldanex.base.service.IFile.FOLDER_STATUS_PROCESSED);
			
			// audit log
			auditLogService.addAuditLog(spaceid, userid, ipaddress, System.currentTimeMillis(), "SHARE_ACTION_ADD", new_folder.getAbsolutePath());
		}

		// The listing is built for the requested parent folder, sorted by last modified time,
		// whether or not a folder was created.
		sb.append(Util.getFoldersAsXML(spaceid, folderid, space,
				"FILE_VIEW_SORT_BY_LAST_MODIFIED", service));

		return sb.toString();

	}

	private static boolean isInsideFolder(File folder, File file) {

		try {

			// Canonical paths resolve ".." and symbolic links before the two paths are compared.
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/bc" from passing as being inside
			// "/a/b".
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			// A path equal to the base counts as inside, which is the case for an empty name.
			return path.equals(base) || path.startsWith(prefix);

		} catch (IOException e) {

			// If either path can't be resolved, the file counts as outside, so nothing is created.
			return false;

		}

	}

	public static List<Map<String, String>> processResponse(XMLObject mesg) {

		List<Map<String, String>> results = new LinkedList<Map<String, String>>();

		List<Node> nl_files = mesg.getNodes("/content/folders/folder");

		for (Node f_n : nl_files) {

			try {

				results.add(mesg.getProperties(f_n.getPath()));

			} catch (Exception e) {
				// ignore
			}

		}

		return results;

	}

}
