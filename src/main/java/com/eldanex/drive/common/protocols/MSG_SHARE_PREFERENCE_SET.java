/*
 * Carries one notification preference change for a space. createRequest writes the user, space,
 * preference name and value, and processRequest stores the change for the sending user through the
 * share service without sending a reply.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.drive.common.service.IShareService;

public class MSG_SHARE_PREFERENCE_SET {

	public static String createRequest(String spaceid, String loggedInUserId, String prefName, Boolean value) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag("preference", prefName));
		sb.append(XMLUtil.xmlTag("value", value.toString()));
		return sb.toString();
	}

	/**
	 * The value is parsed with Boolean.valueOf, so "TRUE" stores true while "yes", "1" or a
	 * missing value store false. The USERID tag is ignored in favour of fromUserid.
	 */
	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IShareService shareService) {
		try {
			String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
			String userid = fromUserid;
			String prefName = mesg.getNodeText("/content/preference");
			String prefValue = mesg.getNodeText("/content/value");
			try {
				shareService.setNofiticationPreference(spaceid, userid,prefName,Boolean.valueOf(prefValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
	}
}
