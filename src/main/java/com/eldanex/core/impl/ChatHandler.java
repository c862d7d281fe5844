package com.eldanex.core.impl;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Base64;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles one incoming MSG_CHAT (built by ChatServiceImpl): creates the chat if this device does
 * not have it yet, stores the message and its files through the chat service, and answers the
 * sender with MSG_CHAT_READ so its pending row for this device goes.
 */
final class ChatHandler {

	ChatHandler(IService service, XMLObject json) throws Exception {
		String from = json.getNodeText("/" + IUser.FROM);
		String fromDevice = json.getNodeText("/" + IUser.DEVICEIDFROM);
		String spaceid = json.getNodeText("/content/" + ISpace.SPACEID);
		String mesgid = json.getNodeText("/content/" + IMessage.MESGID);
		long created = System.currentTimeMillis();
		try {
			created = Long.parseLong(json.getNodeText("/content/" + IMessage.CREATED));
		} catch (Exception e) {
		}

		if (service.getSpaceService().getSpaceById(spaceid).isEmpty()) {
			String owner = json.getNodeText("/content/" + ISpace.OWNER);
			service.getSpaceService().addSpace(null, spaceid, owner.isEmpty() ? from : owner,
					json.getNodeText("/content/" + ISpace.SUBJECT), "", ISpace.SPACE_TYPE_CONVERSATION, created);
			for (Map.Entry<String, String> option : json.getProperties("/content/options").entrySet())
				service.getSpaceService().updateSpaceOption(spaceid, option.getKey(), option.getValue().trim());
			for (Node member : json.getNodes("/content/members/member"))
				service.getSpaceService().addMember(spaceid, json.getNodeText(member, IUser.USERID),
						json.getNodeText(member, IUser.DEVICEID));
			service.getSpaceService().addMember(spaceid, from, fromDevice);
		}

		// A file already received is named at once; any other waits for updateFileLocation.
		List<Node> files = json.getNodes("/content/files/file");
		for (Node file : files) {
			String fileid = json.getNodeText(file, IFile.FILEID);
			Map<String, String> stored = service.getFilesService().getFile(spaceid, fileid);
			if (!stored.isEmpty() && service.getFilesService().isAlreadyXfered(spaceid, fileid, from, fromDevice, IFile.FILE_STATUS_RECEIVED))
				service.getPersistenceService().getMessageService().addFile(Long.parseLong(mesgid), fileid, stored.get(IFile.URI));
			else
				service.getPreferencesService().setPref(ChatServiceImpl.PENDING_FILE_PREF + spaceid + "-" + fileid, mesgid);
		}

		Map<String, String> record = new HashMap<String, String>();
		record.put(ISpace.SPACEID, spaceid);
		record.put(IMessage.MESGID, mesgid);
		record.put(IUser.USERID, from);
		record.put(IUser.DEVICEID, fromDevice);
		record.put(IMessage.DESCRIPTION, new String(new Base64().decode(json.getNodeText("/content/" + IMessage.DESCRIPTION).toCharArray()), StandardCharsets.UTF_8));
		record.put(IMessage.FLOW, Byte.toString(IMessage.FLOW_IN));
		record.put(IMessage.HASFILES, Byte.toString(files.isEmpty() ? IMessage.HASFILES_FALSE : IMessage.HASFILES_TRUE));
		record.put(IMessage.CREATED, Long.toString(created));
		service.getChatService().addMessage(new ChatMessage(record));

		service.getMessageService().sendMessage(from, fromDevice, IMessage.MSG_CHAT_READ,
				XMLUtil.xmlTag(ISpace.SPACEID, spaceid) + XMLUtil.xmlTag(IMessage.MESGID, mesgid));
	}
}
