/*
 * Changes the options of a share. createRequest sends the user id, the space id and an options
 * block with one tag per option. processRequest applies up to three known options, and only when
 * the sender owns the space. No reply is sent.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.Map;

public class MSG_SHARE_OPTION_ADD {

	public static String createRequest(String spaceid,
			Map<String, String> options, String loggedInUserId) {

		StringBuilder sb = new StringBuilder();


		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));

		sb.append("<options>");

		// options must not be null, because its keys are iterated without a check.
		for (String opt : options.keySet()) {

			sb.append(XMLUtil.xmlTag(opt, options.get(opt)));

		}

		sb.append("</options>");

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String spaceid = mesg.getNodeText("/content/"
				+ ISpace.SPACEID);

		// This read happens outside the try block, so if it throws, the exception reaches the
		// caller before any option changes.
		Map<String, String> new_options = mesg.getProperties("/content/"
				+ "options");

		try {

			// only the share's owner changes its options, as only the owner may edit a share
			if (!fromUserid.equalsIgnoreCase(service.getSpaceService().getSpaceById(spaceid).get(ISpace.OWNER))) {
				// A request from anyone else returns here without a reply, and no option is
				// changed.
				return;
			}

			// Only the three option names checked below are applied. Any other key in the options
			// block is ignored.
			if (new_options.containsKey("SHARE_OPTION_FILESIZELIMIT")) {

				service.getSpaceService().updateSpaceOption(spaceid,
						"SHARE_OPTION_FILESIZELIMIT",
						new_options.get("SHARE_OPTION_FILESIZELIMIT"));

			}

			if (new_options.containsKey("SHARE_OPTION_ALLOW_VIEWTYPE")) {

				service.getSpaceService().updateSpaceOption(spaceid,
						"SHARE_OPTION_ALLOW_VIEWTYPE",
						new_options.get("SHARE_OPTION_ALLOW_VIEWTYPE"));

			}

			// The password is always written. If a request has no password entry, the password is
			// reset to an empty string, so sending only other options still clears it.
			if (new_options.containsKey("SHARE_OPTION_PASSWORD")) {

				service.getSpaceService().updateSpaceOption(spaceid,
						"SHARE_OPTION_PASSWORD",
						new_options.get("SHARE_OPTION_PASSWORD"));

			} else {

				// reset
				service.getSpaceService().updateSpaceOption(spaceid,
						"SHARE_OPTION_PASSWORD", "");

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}
}
