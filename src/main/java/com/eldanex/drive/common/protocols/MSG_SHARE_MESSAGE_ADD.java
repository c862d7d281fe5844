/*
 * Creates a sent share, with its devices, files and options, from a message. createRequest writes
 * the share fields into a devices block, a files block and an optional options block.
 * processRequest reads those same paths back, stores the space, writes one audit entry for each
 * file and counts one share creation. The element names used by the two methods must stay in step.
 * No reply is sent back.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_MESSAGE_ADD {

	/**
	 * devices must hold at least one entry or this throws. files is iterated with no null check,
	 * so a null list fails at that loop. options may be null or empty, in which case no options
	 * element is written.
	 */
	public static String createRequest(String owner, String parentSpaceId,
			String spaceid, String subject, String desc,
			Collection<Map<String, String>> devices,
			List<Map<String, String>> files, Map<String, String> options) throws Exception {

		if ((devices == null) || (devices.isEmpty()))
			throw new Exception("devices cannot be empty");

		if ((files != null) && (files.isEmpty()))
			;

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(ISpace.OWNER, owner));
		sb.append(XMLUtil.xmlTag(ISpace.PARENTSPACEID, parentSpaceId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(ISpace.TYPE,
				Byte.toString(ISpace.SPACE_TYPE_SENT)));
		sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject));
		// An empty or null description leaves the tag out altogether rather than sending an empty
		// one.
		if ((desc != null) && (!desc.isEmpty()))
			sb.append(XMLUtil.xmlTag(ISpace.DESCRIPTION, desc));

		sb.append(XMLUtil.xmlStartTag("devices"));

		for (Map<String, String> device : devices) {

			try {
				// If one device map fails to write, only that device is skipped, and the loop goes
				// on to the next one.
				sb.append(XMLUtil.xmlStartTag("device"));

				for (String key : device.keySet()) {

					try {

						sb.append(XMLUtil.xmlTag(key, device.get(key)));

					} catch (Exception e) {

						e.printStackTrace();

					}
				}
				sb.append(XMLUtil.xmlEndTag("device"));
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		sb.append(XMLUtil.xmlEndTag("devices"));

		sb.append(XMLUtil.xmlStartTag("files"));

		// Each file map becomes one file element whose child tags are its keys, which
		// processRequest later reads back with getProperties.
		for (Map<String, String> file : files) {

			try {
				sb.append(XMLUtil.xmlStartTag("file"));

				for (String key : file.keySet()) {

					try {

						sb.append(XMLUtil.xmlTag(key, file.get(key)));

					} catch (Exception e) {

						e.printStackTrace();

					}
				}

				sb.append(XMLUtil.xmlEndTag("file"));
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		sb.append(XMLUtil.xmlEndTag("files"));

		// The options block is optional on the wire, so the handler below has to cope with it
		// being absent.
		if ((options != null) && (!options.isEmpty())) {
			
			try {
				
				sb.append(XMLUtil.xmlStartTag("options"));

				for (String key : options.keySet()) {

					try {

						sb.append(XMLUtil.xmlTag(key, options.get(key)));

					} catch (Exception e) {

						e.printStackTrace();

					}
				}

				sb.append(XMLUtil.xmlEndTag("options"));
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
		}
		
		return sb.toString();
	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service, IShareService shareService, IShareAuditLogService auditLogService) {

		// share details
		String subject = mesg.getNodeText("/content/" + ISpace.SUBJECT);
		String description = mesg.getNodeText("/content/" + ISpace.DESCRIPTION);
		String owner = mesg.getNodeText("/content/" + ISpace.OWNER);
		String parentspaceid = mesg.getNodeText("/content/"
				+ ISpace.PARENTSPACEID);
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String ip = mesg.getNodeText("/content/" + INetwork.DETECTEDIP);
		// This parse runs outside any try block. If the type text is not a number,
		// NumberFormatException escapes to the caller, and nothing is stored.
		byte type = Byte.parseByte(mesg.getNodeText("/content/" + ISpace.TYPE));
		// This single timestamp is the creation time of the space, while the audit entries below
		// each take their own current time.
		long timestamp = new Date().getTime();

		// files details
		List<Node> files_nodes = mesg.getNodes("/content/files/file");
		List<Map<String, String>> files = new LinkedList<Map<String, String>>();
		for (Node file_node : files_nodes) {

			// Each file or device element becomes one map of its child tags, kept in the order the
			// message lists them.
			files.add(file_node.getProperties());
		}

		// devices details
		List<Node> devices_nodes = mesg.getNodes("/content/devices/device");
		List<Map<String, String>> devices = new LinkedList<Map<String, String>>();
		for (Node device_node : devices_nodes) {

			devices.add(device_node.getProperties());
		}

		// options
		Map<String, String> options = new HashMap<String, String>();
		try {
			
			// If reading the options node throws, the empty map created above is kept, so addSpace
			// still gets a non-null options map.
			options = mesg.getNode("/content/options").getProperties();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}

		try {

			// The audit entries and the usage count below run only if addSpace returns without
			// throwing.
			service.getSpaceService().addSpace(parentspaceid, spaceid, owner,
					subject, description, devices, files, options, type, timestamp, true, true);

			// audit log
			for (Map<String, String> file : files) {
				
				// Each file gets one audit entry, keyed by its URI and stamped with the sender's
				// detected IP.
				auditLogService.addAuditLog(parentspaceid, fromUserid, ip, System.currentTimeMillis(), "SHARE_ACTION_SHARED", file.get(com.eldanex.base.service.IFile.URI));
				
			}
			
			// usage
			shareService.getUsageService().addUsage(IShare.USAGE.DRIVE_SHARE_MESSAGE_CREATE_COUNT.name(), 1);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
