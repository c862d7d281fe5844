package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Handles an incoming MSG_UPDATES_SENT: the spaces that TransferQueue (or getSpaceAsXML) lists
 * are made here with their options, members and the files waiting to be received from the
 * sender, and the receive is started. What this device already holds goes back to the sender as
 * MSG_COMPLETEDMSGS.
 */
final class UpdatesSentHandler {

	private UpdatesSentHandler() {
	}

	static void handle(IService service, XMLObject json) {
		String from = json.getNodeText("/" + IUser.FROM);
		String fromDevice = json.getNodeText("/" + IUser.DEVICEIDFROM);
		StringBuilder completed = new StringBuilder();
		boolean waiting = false;
		for (Node space : json.getNodes("/content/spaces/space")) {
			try {
				waiting |= handleSpace(service, json, space, from, fromDevice, completed);
			} catch (Exception e) {
				LogService.log("updates from " + from + "#" + fromDevice + " not handled: " + e.getMessage(), Level.WARNING);
			}
		}
		if (waiting)
			service.getFileTransferService().receive(from, fromDevice);
		if (completed.length() > 0) {
			try {
				service.getMessageService().sendMessage(from, fromDevice, IMessage.MSG_COMPLETEDMSGS,
						"<completed>" + completed + "</completed>");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return whether files of the space wait to be received from the sender
	 */
	private static boolean handleSpace(IService service, XMLObject json, Node node, String from, String fromDevice,
			StringBuilder completed) throws Exception {
		String path = node.getPath();
		String spaceid = json.getNodeText(node, ISpace.SPACEID);
		String subject = json.getNodeText(node, ISpace.SUBJECT);
		String desc = json.getNodeText(node, ISpace.DESCRIPTION);
		// TransferQueue sends the description in Base64; getSpaceAsXML (with spaceprops) as text.
		if (json.getNode(path, "spaceprops") == null)
			desc = new Base64().decodeToStr(desc);
		byte type = Byte.parseByte(json.getNodeText(node, ISpace.TYPE));
		if (type == ISpace.SPACE_TYPE_SENT)
			type = ISpace.SPACE_TYPE_RECEIVED;
		long created = System.currentTimeMillis();
		try {
			created = Long.parseLong(json.getNodeText(node, ISpace.CREATED));
		} catch (Exception e) {
		}
		String parent = json.getNodeText(node, ISpace.PARENTSPACEID);

		String owner = json.getNodeText(node, ISpace.OWNER);
		if (service.getSpaceService().getSpaceById(spaceid).isEmpty()) {
			service.getSpaceService().addSpace(parent.isEmpty() ? null : parent, spaceid, owner, subject, desc, type, created);
			service.getSpaceService().setRead(spaceid, false);
		}
		Map<String, String> options = new HashMap<String, String>();
		for (Map.Entry<String, String> option : json.getProperties(path + "/options").entrySet())
			options.put(option.getKey(), option.getValue().trim());
		// A space's folder (a sync rule's or a share's) is each device's own: the sender's is not
		// taken, and on a device that does not own a sync space or a share it is the space's
		// download folder.
		boolean foreign = !owner.equalsIgnoreCase(service.getUserService().getSelfID());
		boolean received = type == ISpace.SPACE_TYPE_SYNC && foreign;
		options.remove(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		if (received || type == ISpace.SPACE_TYPE_SHARE && foreign)
			options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER,
					service.getDownloadService().getDownloadSpaceFolder(owner, subject, spaceid).getAbsolutePath());
		for (Map.Entry<String, String> option : options.entrySet())
			service.getSpaceService().updateSpaceOption(spaceid, option.getKey(), option.getValue());
		for (Node member : json.getNodes(path + "/members/member"))
			service.getSpaceService().addMember(spaceid, json.getNodeText(member, IUser.USERID),
					json.getNodeText(member, IUser.DEVICEID));
		if (type != ISpace.SPACE_TYPE_RECEIVED)
			service.getSpaceService().addMember(spaceid, from, fromDevice);
		// This device's side of a two-way space is a rule of its own (same UID, so same space),
		// run like the owner's on its folder.
		if (received && Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY))
				&& service.getSyncService().getRuleByUID(options.get("UID")).isEmpty()) {
			try {
				SyncRuleManager.getInstance(service).createRule(owner, subject, service.getSpaceService().getMembers(spaceid), options);
			} catch (Exception e) {
				LogService.log("no rule for two-way space " + subject + ": " + e.getMessage(), Level.WARNING);
			}
		}

		boolean waiting = false, added = false;
		for (Node file : json.getNodes(path + "/files/file")) {
			String fileid = json.getNodeText(file, IFile.FILEID);
			String filename = json.getNodeText(file, IFile.FILENAME);
			if (service.getFilesService().isAlreadyXfered(spaceid, fileid, from, fromDevice, IFile.FILE_STATUS_RECEIVED)) {
				completed.append("<file>").append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid))
						.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject)).append(XMLUtil.xmlTag(IFile.FILEID, fileid))
						.append(XMLUtil.xmlTag(IFile.FILENAME, filename))
						.append(XMLUtil.xmlTag(IFile.SIZE, json.getNodeText(file, IFile.SIZE)))
						.append(XMLUtil.xmlTag(IFile.CREATED, json.getNodeText(file, IFile.CREATED))).append("</file>");
				continue;
			}
			if (!service.getFilesService().getFile(spaceid, fileid).isEmpty()) {
				waiting = true;
				continue;
			}
			File target = service.getDownloadService().getDownloadFileForUser(subject, from, filename, spaceid);
			if (service.getFilesService().addFile(spaceid, fileid, filename,
					Long.parseLong(json.getNodeText(file, IFile.SIZE)), target.getAbsolutePath(),
					Long.parseLong(json.getNodeText(file, IFile.CREATED)), Long.parseLong(json.getNodeText(file, IFile.MODIFIED)),
					from, fromDevice, IFile.FILE_STATUS_PENDING_RECEIVE))
				added = waiting = true;
		}
		if (added)
			service.getFilesService().updateFilesCount(spaceid);
		if (!waiting)
			completed.append("<space>").append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid)).append("</space>");
		return waiting;
	}
}
