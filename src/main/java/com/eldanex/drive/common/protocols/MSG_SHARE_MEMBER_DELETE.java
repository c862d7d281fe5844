package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_MEMBER_DELETE {

	public static String createRequest(String spaceid, String userId, String loggedInUserId) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IUser.USERIDCONTACT, userId));
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IService service, IShareService shareService) {
		try {
			String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
			String userid = mesg.getNodeText("/content/" + IUser.USERIDCONTACT);
			shareService.removeMember(spaceid, userid, null);
		} catch (Exception e) {
		}
	}

}
