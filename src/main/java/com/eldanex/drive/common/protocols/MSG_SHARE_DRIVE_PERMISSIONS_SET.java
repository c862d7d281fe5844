/*
 * Sets a contact's role, either as the default for a whole space or for one folder in it.
 * createRequest always writes the space tag and adds the folder tag only when one is given.
 * processRequest reads the tags back and treats an absent or empty folder as none. With a folder,
 * it first tries to update an existing entry and adds a new one if the service reports that
 * nothing was updated. No reply is sent, and all exceptions are swallowed without output.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_DRIVE_PERMISSIONS_SET {

	public static String createRequest(String userId, String spaceid,String folderid, IPermissions.Roles role,
			String loggedInUserId ) {
		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID,loggedInUserId));
		sb.append(XMLUtil.xmlTag(IUser.USERIDCONTACT, userId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag("role", role.name()));
		if(folderid!=null) {
			sb.append(XMLUtil.xmlTag(IFile.FOLDERID, folderid));
		}
		return sb.toString();
	}


	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IShareService shareService) {
		try {

			String spaceid = mesg.getNodeText("/content/"+ISpace.SPACEID);
			String userid = mesg.getNodeText("/content/" + IUser.USERIDCONTACT );
			String roleString = mesg.getNodeText("/content/role" );
			String folderid = null;
			// An absent folder tag is caught here, so the request falls back to setting the
			// space-wide default.
			try {
				folderid = mesg.getNodeText("/content/" + IFile.FOLDERID );
				if(folderid.isEmpty()) {
					folderid = null;
				}
			} catch (Exception e) {}
			IPermissions.Roles role = IPermissions.Roles.valueOf(roleString);
			
			// If spaceid is null, neither branch runs and nothing is changed.
			if(folderid== null && spaceid!=null ) {
				shareService.getPermissionsService().setUsersDefaultRoleForSpace(userid, role, spaceid);
			} else if (folderid!= null && spaceid!=null ) {
				/* First try to set as an existing user */
				boolean isUpdated = shareService.getPermissionsService().setUsersRoleForFolder(userid, role, spaceid, folderid);
				// A false result from setUsersRoleForFolder means no existing entry was updated,
				// so a new entry is added instead.
				if(!isUpdated) {
					/* Try to add as a new user */
					shareService.getPermissionsService().addUsersPermissions(userid, role, spaceid, folderid);
				}
				
				return;
			}

		} catch (Exception e) {
		}
	}

	
}
