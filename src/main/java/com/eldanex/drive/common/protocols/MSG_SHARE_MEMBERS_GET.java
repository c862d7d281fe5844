package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShare;

import java.util.List;
import java.util.Map;

public class MSG_SHARE_MEMBERS_GET {

	public static String createRequest(final String spaceid, final String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		try {
			String tempQueue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);
			String response = createResponse(fromUserid, fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId, IMessage.MSG_SPACE_MEMBERS_REPLY,
					response, tempQueue);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		List<Map<String, String>> members = service.getSpaceService().getMembers(spaceid);
		StringBuilder sb = new StringBuilder();
		sb.append(IShare.XMLTAG_MEMBERS_START);
		for (Map<String, String> member : members) {
			sb.append(IShare.XMLTAG_MEMBER_START);
			for (String key : member.keySet()) {
				sb.append(XMLUtil.xmlTag(key, member.get(key)));
			}
			sb.append(IShare.XMLTAG_MEMBER_END);
		}
		sb.append(IShare.XMLTAG_MEMBERS_END);
		return sb.toString();
	}

}
