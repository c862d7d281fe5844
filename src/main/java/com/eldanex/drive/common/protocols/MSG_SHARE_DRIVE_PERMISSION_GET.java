/*
 * Fetches one user's permissions for a space, or for a folder within it, and returns them as a
 * single XML permission element. Unlike the list variant, the user comes from the request's own
 * user tag, which createRequest fills with the logged-in user. createResponse picks the scope from
 * the space and folder tags, and processRequest sends the result on the request's queue.
 * processResponse maps the returned flags into a PermissionBean.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShareService;
import com.eldanex.drive.common.service.PermissionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MSG_SHARE_DRIVE_PERMISSION_GET {

	public static String createRequest(String spaceid, String folderid,
			String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));

		if (spaceid != null) {
			sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		}

		if (folderid != null) {
			sb.append(XMLUtil.xmlTag(IFile.FOLDERID, folderid));
		}
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareService shareService) {
		String queue = mesg.getNodeText("/content/"+ com.eldanex.base.service.IMessage.QUEUE );
		
		String response;
		try {
			response = MSG_SHARE_DRIVE_PERMISSION_GET.createResponse(fromUserid,
					fromDeviceId, mesg, service, shareService);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_DRIVE_PERMISSION_GET_REPLY, response, queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareService shareService) {
		StringBuilder sb = new StringBuilder();

		Map<String, String> permission = new HashMap<String, String>();

		// This read has no catch, unlike the optional tags below, so an exception here reaches
		// processRequest's catch and no reply is sent.
		String userid = mesg.getNodeText("/content/" + IUser.USERID);
		String spaceid = null;
		try {
			spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
			if(spaceid.isEmpty()) {
				spaceid = null;
			}
		} catch (Exception e ) {}
		String folderid = null;
		try {
			folderid = mesg.getNodeText("/content/" +IFile.FOLDERID );
			if(folderid.isEmpty()) {
				folderid = null;
			}
		} catch (Exception e) {}
		
		List<Map<String, String>> permissions = new ArrayList<Map<String, String>>();
		
		// A missing space id, with or without a folder, leaves the map empty and makes the reply a
		// bare permission element.
		if (spaceid == null && folderid == null) {
			
		} else if (spaceid != null && folderid == null) {
			/* Space permissions  for a user*/
			permission.putAll(shareService.getPermissionsService()
					.getUsersPermissions(userid, spaceid, null));
		} else if ((spaceid != null) && (folderid != null)) {
			Map<String, String> folder = service.getFilesService().getFolder(
					spaceid, folderid);
			String folderPath = folder.get(IFile.URI);
			// Uses the same name-based UUID of the base folder as the list variant, so both
			// handlers pass the service identical parent ids for a space.
			String parentUriID = UUID
					.nameUUIDFromBytes(
							shareService.getBaseFolder(spaceid).toString()
									.getBytes()).toString();
			Map<String, String> memPerms = shareService
						.getPermissionsService().getPermissionsForPath(
								userid, spaceid, folderPath,
								parentUriID);
			// HashMap.putAll throws if given null; processRequest would then print the exception
			// and send nothing.
			permission.putAll(memPerms);
		}

		sb.append(XMLUtil.xmlStartTag("permission"));
			for (String key : permission.keySet()) {
				sb.append(XMLUtil.xmlTag(key, permission.get(key)));
			}
		
		sb.append(XMLUtil.xmlEndTag("permission"));
		return sb.toString();
	}

	public static PermissionBean processResponse(XMLObject mesg) {
		PermissionBean permissionBean = null;
		
		// Reads the permission element's children into a map; a key that is missing gives null
		// from get and so a false flag.
		Map<String, String> perm = mesg.getProperties("/content/permission");
		try {
			Map<String, Boolean> perms = new HashMap<String, Boolean>();
			// A flag counts as set here only when its value is exactly 1, so the text true gives
			// false; this differs from how the list variant parses flags.
			perms.put("CREATE_FILES", "1".equals(perm.get("CREATE_FILES")));
			perms.put("READ_FILES", "1".equals(perm.get("READ_FILES")));
			perms.put("UPLOAD_FILES", "1".equals(perm.get("UPLOAD_FILES")));
			perms.put("DELETE_FILES", "1".equals(perm.get("DELETE_FILES")));
			perms.put("CREATE_SHARES","1".equals( perm.get("CREATE_SHARES")));
			perms.put("VIEW_ALL_SHARES", "1".equals(perm.get("VIEW_ALL_SHARES")));
			perms.put("DELETE_SHARES", "1".equals(perm.get("DELETE_SHARES")));
			perms.put("CREATE_USER", "1".equals(perm.get("CREATE_USER")));
			perms.put("REMOVE_USER", "1".equals(perm.get("REMOVE_USER")));
			perms.put("EDIT_ROLE", "1".equals(perm.get("EDIT_ROLE")));
			perms.put("CREATE_DRIVE", "1".equals(perm.get("CREATE_DRIVE")));
			perms.put("VIEW_ALL_DRIVES", "1".equals(perm.get("VIEW_ALL_DRIVES")));
			perms.put("DELETE_DRIVE", "1".equals(perm.get("DELETE_DRIVE")));
			
			String userId = perm.get(IUser.USERID);
			int roleNumber = 0;
			try {
				// A missing or non-numeric ROLENUMBER leaves the role number at 0.
				roleNumber = Integer.parseInt(perm.get("ROLENUMBER"));
			} catch (Exception e) {}
			String roleName = perm.get("ROLENAME");
			 permissionBean = new PermissionBean(userId, roleNumber, roleName, perms);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned only when building the bean threw.
		return permissionBean;
	}

}
