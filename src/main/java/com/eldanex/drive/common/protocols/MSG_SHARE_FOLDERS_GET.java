package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.Map;

public class MSG_SHARE_FOLDERS_GET {

	public static String createRequest(final String spaceid, final String folderid, String sortType,
			final String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(com.eldanex.base.service.IFile.PARENTURIID, folderid));
		if (sortType != null) {
			sb.append(XMLUtil.xmlTag("FILES_VIEW_SORT_BY", sortType));
		}
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		try {
			String tempQueue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);
			String response = createResponse(fromUserid, fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId, IMessage.MSG_SHARE_FOLDERS_REPLY,
					response, tempQueue);
		} catch (Exception e) {
		}
	}

	/**
	 * The sub-folders of PARENTURIID, sorted as FILES_VIEW_SORT_BY asks (default order when it is
	 * absent).
	 */
	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String folderid = mesg.getNodeText("/content/" + com.eldanex.base.service.IFile.PARENTURIID);
		String sortType = mesg.getNodeText("/content/FILES_VIEW_SORT_BY");
		if (sortType == null || sortType.isEmpty()) {
			sortType = "FILE_VIEW_SORT_BY_DEFAULT";
		}
		Map<String, String> space = service.getSpaceService().getSpaceById(spaceid);
		return Util.getFoldersAsXML(spaceid, folderid, space, sortType, service);
	}

}
