package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_FILE_SEARCH_GET {

	public static String createRequest(final String spaceid, final String keyword, long page_no,
			final String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag("KEYWORD", keyword));
		sb.append(XMLUtil.xmlTag("pageno", page_no + ""));
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		try {
			String tempQueue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);
			String response = createResponse(fromUserid, fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId, IMessage.MSG_SHARE_SEARCH_REPLY,
					response, tempQueue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page pageno (counting from 1) of the files of the space that match KEYWORD.
	 */
	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) throws Exception {
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String keyword = mesg.getNodeText("/content/KEYWORD");
		long pg_no = Long.parseLong(mesg.getNodeText("/content/pageno"));
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		IPagedResult pr = service.getFilesService().getFilesByKeyword(spaceid, keyword, IShare.SHARE_FILE_PG_SIZE);
		try {
			for (long i = 1; i <= pg_no; i++) {
				List<Map<String, String>> page = pr.next();
				if (i == pg_no) {
					files.addAll(page);
				}
			}
		} catch (Exception e) {
		}
		return Util.getXMLforFilesList(files);
	}

}
