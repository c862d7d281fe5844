/*
 * Lists the shared spaces of a user. createRequest writes the reply queue and the user id. On the
 * receiving side, processRequest builds the reply with createResponse and sends it as
 * MSG_SHARE_SPACES_REPLY to the sender's device on that queue. processResponse pulls the space
 * elements back out of the reply.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShareService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_SPACES_GET {

	public static String createRequest(String loggedInUserId, String queue) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		return sb.toString();
	}

	/**
	 * The response is built before the try block, so an exception while building it leaves this
	 * method. A failure while reading the queue or sending is swallowed.
	 */
	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IShareService shareService, IService service) {
		String response = createResponse(fromUserid, fromDeviceId, mesg, shareService,
				service);
		try {
			String temp_queue = mesg.getNodeText("/content/"+com.eldanex.base.service.IMessage.QUEUE);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId, IMessage.MSG_SHARE_SPACES_REPLY,
					response,temp_queue);
		} catch (Exception e) {
		}
	}

	/**
	 * Spaces come from the shares of fromUserid, and the space service writes each one as XML
	 * inside a single spaces element. A space whose lookup throws is left out, so with no shares
	 * the reply is "<spaces></spaces>".
	 */
	public static String createResponse(String fromUserid, String fromDeviceId, XMLObject mesg,
			IShareService shareService, IService service) {
		StringBuilder sb = new StringBuilder();
		String userid = mesg.getNodeText("/content/" + IUser.USERID);
		List<Map<String,String>> spaces  = shareService.getShares(fromUserid);
		sb.append("<spaces>");
		for (Map<String,String> space : spaces) {
			try {
				sb.append(service.getSpaceService().getSpaceAsXML(space.get(ISpace.SPACEID), false));
			} catch (Exception e) {
			}
		}
		sb.append("</spaces>");
		return sb.toString();
	}

	/**
	 * Returns the space nodes in document order, or an empty list when the reply holds none.
	 */
	public static List<Node> processResponse(XMLObject mesg) {
		List<Node> results = new LinkedList<Node>();
		List<Node> nl_spaces = mesg.getNodes("/content/spaces/space");
		for (Node space_node : nl_spaces) {
			try {
				results.add(space_node);
			} catch (Exception e) {
			}
		}
		return results;
	}
}
