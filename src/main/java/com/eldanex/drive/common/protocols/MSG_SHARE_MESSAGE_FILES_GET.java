/*
 * Returns every file record of a space to the requesting device. processRequest builds the reply
 * with createResponse and sends it on the queue given in the request. createResponse reads the
 * space's files page by page and writes each record as a file element. processResponse turns those
 * elements back into maps.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_MESSAGE_FILES_GET {

	public static String createRequest(String spaceid, String loggedInUserId,
			String queue) {

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String queue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);

		try {

			String response = MSG_SHARE_MESSAGE_FILES_GET.createResponse(
					fromUserid, fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_MESSAGE_FILES_GET_REPLY,
					response, queue);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		StringBuilder sb = new StringBuilder();

		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);

		// The paged result has no end test, so the caller has to keep calling next until it
		// throws.
		IPagedResult spaces_pr = service.getFilesService().getFiles(spaceid,
				10L, null, false);

		sb.append(XMLUtil.xmlStartTag("files"));

		try {

			// The loop ends only when next throws NoNextPageException. Any other exception leaves
			// this method, and processRequest then prints it and sends no reply.
			while (true) {

				List<Map<String, String>> files = spaces_pr.next();

				for (Map<String, String> file : files) {

					sb.append(XMLUtil.xmlStartTag("file"));

					for (String key : file.keySet()) {

						try {

							// A key that fails to write is dropped alone, and the rest of that
							// file record is still written.
							sb.append(XMLUtil.xmlTag(key, file.get(key)));

						} catch (Exception e) {
							// ignore
						}
					}

					sb.append(XMLUtil.xmlEndTag("file"));
				}

			}

		} catch (NoNextPageException nnpe) {

			// no more pages

		}

		sb.append(XMLUtil.xmlEndTag("files"));

		return sb.toString();
	}

	public static List<Map<String, String>> processResponse(XMLObject mesg) {

		List<Map<String, String>> results = new LinkedList<Map<String, String>>();

		List<Node> nl_files = mesg.getNodes("/content/files/file");

		for (Node file_node : nl_files) {

			try {

				// Each file element is read back through its path as one map, and an element that
				// fails is skipped.
				results.add(mesg.getProperties(file_node.getPath()));

			} catch (Exception e) {
				// ignore
			}

		}

		return results;

	}

}
