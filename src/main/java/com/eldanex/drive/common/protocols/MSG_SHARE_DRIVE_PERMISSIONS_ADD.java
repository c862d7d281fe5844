/*
 * Builds and handles a one-way request that grants a contact a role, either globally or within one
 * space. createRequest leaves out the space tag when no space is given. processRequest treats a
 * missing or empty space tag as global, parses the role by enum name and passes both to the
 * permissions service. No reply is sent, and any failure is printed and swallowed.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_DRIVE_PERMISSIONS_ADD {

	public static String createRequest(String spaceid, String userId, IPermissions.Roles role,
			String loggedInUserId ) {
		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID,loggedInUserId));
		sb.append(XMLUtil.xmlTag(IUser.USERIDCONTACT, userId));
		// role.name() is written so that Roles.valueOf in processRequest can parse it back, which
		// ties the wire text to the enum constant names.
		sb.append(XMLUtil.xmlTag("role", role.name()));
		if(spaceid!=null) {
			sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		}
		return sb.toString();
	}


	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IShareService shareService) {
		try {

			String spaceid = null;
			// The inner try lets an absent space tag fall through as null instead of aborting the
			// whole request.
			try {
			spaceid =  mesg.getNodeText("/content/"+com.eldanex.base.service.ISpace.SPACEID);
			if(spaceid.isEmpty()) {
				spaceid = null;
			}
			} catch (Exception e) {}
			String userid = mesg.getNodeText("/content/" + IUser.USERIDCONTACT );
			String roleString = mesg.getNodeText("/content/role" );
			// valueOf throws on an unknown or missing role; the outer catch prints it, and no
			// permission is added.
			IPermissions.Roles role = IPermissions.Roles.valueOf(roleString);
			
			// Both branches make the same call, because spaceid is already null in the first one;
			// the folder argument is null either way.
			if(spaceid== null) {
				shareService.getPermissionsService().addUsersPermissions(userid, role, null, null);
			} else {
				shareService.getPermissionsService().addUsersPermissions(userid, role, spaceid, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
