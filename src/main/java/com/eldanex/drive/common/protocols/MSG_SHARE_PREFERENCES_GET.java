/*
 * Answers one user's request for their file notification preferences in a space. The sender builds
 * the request with createRequest. The receiving side passes the parsed message to processRequest,
 * which builds the reply with createResponse and sends it back on the queue named in the request.
 * The sender then turns that reply into a map with processResponse. Both sides use
 * NOTIFY_ADD_FILE, NOTIFY_MODIFY_FILE and NOTIFY_DELETE_FILE as element names and map keys.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShareService;

import java.util.HashMap;
import java.util.Map;

public class MSG_SHARE_PREFERENCES_GET {

	public static String createRequest(String spaceid, String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		return sb.toString();
	}

	/**
	 * The reply goes as MSG_SHARE_PREFERENCES_GET_REPLY to the same user and device that sent the
	 * request. Any exception is printed, and then no reply is sent.
	 */
	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IService service,
			IShareService shareService) {
		
		String queue = mesg.getNodeText("/content/"+com.eldanex.base.service.IMessage.QUEUE);
		
		try {
			String response = createResponse(fromUserid, fromDeviceId, mesg,service,shareService);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId, IMessage.MSG_SHARE_PREFERENCES_GET_REPLY, response,queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Preferences are looked up for fromUserid, not for the USERID tag in the message, so the
	 * reply always describes the sender's own settings.
	 */
	public static String createResponse(String fromUserid, String fromDeviceId, XMLObject mesg,
			IService service, IShareService shareService) {
		StringBuilder sb = new StringBuilder();
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String userid = fromUserid;
		String isAddFileSubscribed = String.valueOf(shareService.getNofiticationPreference(spaceid,userid,"NOTIFY_ADD_FILE"));
		String isModifyFileSubscribed = String.valueOf(shareService.getNofiticationPreference(spaceid,userid,"NOTIFY_MODIFY_FILE"));
		String isDeleteFileSubscribed = String.valueOf(shareService.getNofiticationPreference(spaceid,userid,"NOTIFY_DELETE_FILE"));
		sb.append(XMLUtil.xmlStartTag("preferences"));
		sb.append(XMLUtil.xmlTag("NOTIFY_ADD_FILE",isAddFileSubscribed));
		sb.append(XMLUtil.xmlTag("NOTIFY_MODIFY_FILE",isModifyFileSubscribed));
		sb.append(XMLUtil.xmlTag("NOTIFY_DELETE_FILE",isDeleteFileSubscribed));
		sb.append(XMLUtil.xmlEndTag("preferences"));
		return sb.toString();
	}

	/**
	 * Boolean.valueOf gives true only for the text "true" in any letter case. A missing element or
	 * any other text gives false, so the map always holds all three keys.
	 */
	public static Map<String,Boolean> processResponse(XMLObject mesg) {
		Map<String,Boolean> preferences = new HashMap();
		
		String strAddFilePrefValue = mesg.getNodeText("/content/preferences/NOTIFY_ADD_FILE");
		String strModifyFilePrefValue = mesg.getNodeText("/content/preferences/NOTIFY_MODIFY_FILE");
		String strDeleteFilePrefValue = mesg.getNodeText("/content/preferences/NOTIFY_DELETE_FILE");
		
		preferences.put("NOTIFY_ADD_FILE",Boolean.valueOf(strAddFilePrefValue));
		preferences.put("NOTIFY_MODIFY_FILE",Boolean.valueOf(strModifyFilePrefValue));
		preferences.put("NOTIFY_DELETE_FILE",Boolean.valueOf(strDeleteFilePrefValue));
		
		return preferences;
	}
}
