/*
 * Fetches permission lists at one of three scopes and returns them as XML. createRequest adds the
 * space and folder tags only when they are given. createResponse picks the scope from the tags
 * present: neither tag means global permissions, space only means all permissions in that space,
 * and space plus folder means each space member's permissions on that folder's path.
 * processRequest wraps createResponse and sends the result to the request's queue. processResponse
 * turns each permission element into a PermissionBean with thirteen boolean flags.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.Node;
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

public class MSG_SHARE_DRIVE_PERMISSIONS_GET {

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
			response = MSG_SHARE_DRIVE_PERMISSIONS_GET.createResponse(fromUserid,
					fromDeviceId, mesg, service, shareService);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REPLY, response, queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareService shareService) {
		StringBuilder sb = new StringBuilder();

		String spaceid = null;
		// A missing or empty space or folder tag becomes null, so the branches below treat absent
		// and blank values the same way.
		try {
			spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
			if(spaceid.isEmpty()) {
				spaceid = null;
			}
		} catch( Exception e) {}
		String folderid = null;
		try {
			folderid = mesg.getNodeText("/content/" + IFile.FOLDERID);
			if(folderid.isEmpty()) {
				folderid = null;
			}
		} catch (Exception e ) {}
			
		// A folder id without a space id matches none of the branches, which leaves this list
		// empty and the reply an empty permissions element.
		List<Map<String, String>> permissions = new ArrayList<Map<String, String>>();
		/*
		 * If this is a drive, then fetch all the users permissions for drive
		 */
		if (spaceid == null && folderid == null) {
			/* Global permissions */
			permissions.addAll(shareService.getPermissionsService()
					.getGlobalPermissionsList());			
		} else if (spaceid != null && folderid == null) {
			/* Space permissions */
			permissions.addAll(shareService.getPermissionsService()
					.getAllPermissionsForSpace(spaceid, null));
		} else if ((spaceid != null) && (folderid != null)) {
			// The folder's URI is used as the path that each member's permissions are checked
			// against.
			Map<String, String> folder = service.getFilesService().getFolder(
					spaceid, folderid);
			String folderPath = folder.get(IFile.URI);
			List<Map<String, String>> members = service.getSpaceService()
					.getMembers(spaceid);
			// The parent id is a name-based UUID built from the base folder's string form, so the
			// same base folder always gives the same id.
			String parentUriID = UUID
					.nameUUIDFromBytes(
							shareService.getBaseFolder(spaceid).toString()
									.getBytes()).toString();
			// Adds one map per space member, in the order getMembers returns them.
			for (Map<String, String> member : members) {
				Map<String, String> memPerms = shareService
						.getPermissionsService().getPermissionsForPath(
								member.get(IUser.USERID), spaceid, folderPath,
								parentUriID);
				permissions.add(memPerms);
			}
		}

		sb.append(XMLUtil.xmlStartTag("permissions"));
		/*
		 * Frame xml for each member in this folder
		 */
		for (Map<String, String> permission : permissions) {
			sb.append(XMLUtil.xmlStartTag("permission"));
			// Each map key becomes a child tag, so the reply's tag names are whatever keys the
			// permissions service returned.
			for (String key : permission.keySet()) {
				sb.append(XMLUtil.xmlTag(key, permission.get(key)));
			}
			sb.append(XMLUtil.xmlEndTag("permission"));
		}
		sb.append(XMLUtil.xmlEndTag("permissions"));
		return sb.toString();
	}

	public static List<PermissionBean> processResponse(XMLObject mesg) {
		List<PermissionBean> permissionsList = new ArrayList<PermissionBean>();
		List<Node> permissions = mesg.getNodes("/content/permissions/permission");

		for (Node perm : permissions) {
			try {
				Map<String, Boolean> perms = new HashMap<String, Boolean>();
				// Boolean.valueOf gives true only for the text true, with case ignored; a missing
				// value or other text such as 1 gives false.
				perms.put("CREATE_FILES", Boolean.valueOf(perm.getProperty(
						"CREATE_FILES")));
				perms.put("READ_FILES", Boolean.valueOf(perm.getProperty(
						"READ_FILES")));
				perms.put("UPLOAD_FILES", Boolean.valueOf(perm.getProperty(
						"UPLOAD_FILES")));
				perms.put("DELETE_FILES", Boolean.valueOf(perm.getProperty(
						"DELETE_FILES")));
				perms.put("CREATE_SHARES", Boolean.valueOf(perm.getProperty(
						"CREATE_SHARES")));
				perms.put("VIEW_ALL_SHARES", Boolean.valueOf(perm.getProperty(
						"VIEW_ALL_SHARES")));
				perms.put("DELETE_SHARES", Boolean.valueOf(perm.getProperty(
						"DELETE_SHARES")));
				perms.put("CREATE_USER", Boolean.valueOf(perm.getProperty(
						"CREATE_USER")));
				perms.put("REMOVE_USER", Boolean.valueOf(perm.getProperty(
						"REMOVE_USER")));
				perms.put("EDIT_ROLE", Boolean.valueOf(perm.getProperty(
						"EDIT_ROLE")));
				perms.put("CREATE_DRIVE", Boolean.valueOf(perm.getProperty(
						"CREATE_DRIVE")));
				perms.put("VIEW_ALL_DRIVES", Boolean.valueOf(perm.getProperty(
						"VIEW_ALL_DRIVES")));
				perms.put("DELETE_DRIVE", Boolean.valueOf(perm.getProperty(
						"DELETE_DRIVE")));
				
				String userId = perm.getProperty(IUser.USERID);
				int roleNumber = 0;
				try {
					// A missing or non-numeric ROLENUMBER leaves the role number at 0.
					roleNumber = Integer.parseInt(perm.getProperty("ROLENUMBER"));
				} catch (Exception e) {}
				String roleName =perm.getProperty("ROLENAME");
				PermissionBean permissionBean = new PermissionBean(userId, roleNumber, roleName, perms);
				permissionsList.add(permissionBean);
				} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return permissionsList;
	}

}
