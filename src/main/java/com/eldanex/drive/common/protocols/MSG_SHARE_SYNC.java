/*
 * Asks the receiving side to sync one shared space. createRequest writes the user and space ids.
 * processRequest reads only the space id and passes it to the share service's sync, sending no
 * reply and ignoring failures.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_SYNC {

	public static String createRequest(String spaceid, String loggedInUserId) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IShareService shareService) {
		try {
			String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
			shareService.sync(spaceid);
		} catch (Exception e) {
		}
	}
}
