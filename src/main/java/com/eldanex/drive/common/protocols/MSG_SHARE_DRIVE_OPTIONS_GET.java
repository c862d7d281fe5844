/*
 * Carries a request and reply for a space's option map. The requester builds XML content holding
 * the user, the space and a reply queue. The handler reads the space id, fetches that space's
 * options from the space service and sends them back as an options element on the named queue. The
 * requester then turns that element back into a map. processRequest relies on createResponse, and
 * the queue read from the request decides where the reply goes.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.Map;

public class MSG_SHARE_DRIVE_OPTIONS_GET {

	public static String createRequest(final String spaceid,
			final String loggedInUserId, final String queue) {

		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		// The queue is read outside the try block, so any exception from this read propagates to
		// the caller instead of being printed.
		String queue = mesg.getNodeText("/content/"+ com.eldanex.base.service.IMessage.QUEUE );
		
		String response;
		try {
			response = MSG_SHARE_DRIVE_OPTIONS_GET.createResponse(fromUserid,
					fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_DRIVE_OPTIONS_GET_REPLY, response, queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		StringBuilder sb = new StringBuilder();

		String spaceid = mesg.getNodeText("/content/"+ ISpace.SPACEID );
		
		Map<String, String> options = service.getSpaceService().getSpaceOptions(spaceid);
		
		sb.append("<options>");
		
		// Each option becomes one child tag named by its key, so an empty map yields an options
		// element with no children.
		for (String key : options.keySet()) {
			sb.append(XMLUtil.xmlTag(key, options.get(key)));
		}
		
		sb.append("</options>");
		
		return sb.toString();
	}

	public static Map<String, String> processResponse(XMLObject mesg) {
		
		// Reads the children of the options element back into a key/value map, reversing what
		// createResponse built.
		Map<String, String> options = mesg.getProperties("/content/options");
		return options;
	}

}
