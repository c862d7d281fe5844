/*
 * Lists the sent shares that sit under one parent space and carries the list back to the
 * requesting device. The client calls createRequest, and the handler runs processRequest, which
 * builds the reply with createResponse and sends it on the queue named in the request. The client
 * then turns the reply into maps with processResponse. The XML tag layout written by
 * createResponse has to match the paths read by processResponse.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_MESSAGES_GET {

	/**
	 * The queue goes into the request so that the handler can send its reply back on the same
	 * queue.
	 */
	public static String createRequest(String spaceid, String queue) {

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(ISpace.PARENTSPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String queue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);

		try {

			String response = MSG_SHARE_MESSAGES_GET.createResponse(fromUserid,
					fromDeviceId, mesg, service);
			// Any failure, whether in building the reply or in sending it, is only printed, so the
			// requester gets no reply.
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_MESSAGES_GET_REPLY, response, queue);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		StringBuilder sb = new StringBuilder();

		String parentspaceid = mesg.getNodeText("/content/"
				+ ISpace.PARENTSPACEID);

		// Passing false for ascending lists the newest shares first, ordered by their created
		// field.
		boolean asc = false;

		Map<String, String> params = new HashMap<String, String>();
		// Only spaces of the sent type under the given parent match, so other space types are left
		// out.
		params.put(ISpace.TYPE, Byte.toString(ISpace.SPACE_TYPE_SENT));
		params.put(ISpace.PARENTSPACEID, parentspaceid);

		List<Map<String, String>> spaces = service.getSpaceService().getSpaces(
				params, ISpace.CREATED, asc, false);

		sb.append(XMLUtil.xmlStartTag("spaces"));

		for (Map<String, String> space : spaces) {

			sb.append(XMLUtil.xmlStartTag("space"));
			// send some spaces details as well
			for (String key : space.keySet()) {

				try {

					// A key whose tag can't be written is skipped alone, and the rest of that
					// space still goes out.
					sb.append(XMLUtil.xmlTag(key, space.get(key)));

				} catch (Exception e) {
					// ignore
				}
			}

			// share pickup url for this space

			sb.append(XMLUtil.xmlTag("sharepickupurl", service
					.getSpaceService().getWebPickupURL(
							space.get(ISpace.SPACEID))));

			sb.append(XMLUtil.xmlEndTag("space"));
		}

		sb.append(XMLUtil.xmlEndTag("spaces"));

		return sb.toString();
	}

	public static List<Map<String, String>> processResponse(XMLObject mesg) {

		List<Map<String, String>> results = new LinkedList<Map<String, String>>();

		List<Node> nl_spaces = mesg.getNodes("/content/spaces/space");

		for (Node space_node : nl_spaces) {

			try {

				// Each space element is read back as a flat key/value map, and any element that
				// fails to parse is left out of the list.
				results.add(mesg.getProperties(space_node.getPath()));

			} catch (Exception e) {
				// ignore
			}

		}

		return results;

	}
}
