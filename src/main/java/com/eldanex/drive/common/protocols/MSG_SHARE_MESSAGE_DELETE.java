/*
 * Deletes a shared space by its id. createRequest sends the space id and a queue, and
 * processRequest deletes that space. No reply is sent, and a failure is only logged at SEVERE
 * level.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.logging.Level;

public class MSG_SHARE_MESSAGE_DELETE {

	public static String createRequest(String spaceid,
			String queue) {

		StringBuilder sb = new StringBuilder();

		// The queue travels with the request, but processRequest only reads the space id.
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);

		try {

			// On failure the error is only logged, so the sender is never told whether the delete
			// worked.
			service.getSpaceService().deleteSpace(spaceid);

		} catch (Exception e) {

			LogService.log("expn. delete at share message "
					+ "MSG_SHARE_MESSAGE_DELETE.processRequest()," + "msg:"
					+ e.getMessage(), Level.SEVERE);

		}

	}

}
