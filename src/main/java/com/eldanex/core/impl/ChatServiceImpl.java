package com.eldanex.core.impl;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.persistence.IMessagesPersistenceService;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Chats are conversation spaces; their messages live in the message tables of persistence. An
 * outgoing message waits as pending for each member device until that device answers MSG_CHAT
 * with MSG_CHAT_READ (setMessageSent); an incoming one is stored and published as MESSAGE.
 */
public final class ChatServiceImpl implements IChatService {

	/**
	 * Preference key prefix: message id of a received chat file whose transfer has not ended yet.
	 */
	static final String PENDING_FILE_PREF = "chatfile-";

	IService service;

	public ChatServiceImpl(IService service) {
		this.service = service;
	}

	private IMessagesPersistenceService store() {
		return service.getPersistenceService().getMessageService();
	}

	@Override
	public Map<String, String> addGroupChat(String spaceid, String owner, String subject, String description,
			List<Map<String, String>> members, Map<String, String> options) throws Exception {
		int allowed = service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_CHAT.Chat_Count.name());
		int count = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_CONVERSATION).size();
		if (count >= allowed) {
			String errMsg = "License allows " + allowed + " conversations.";
			EventService.publish(IEvent.EVENT.PROBLEM, errMsg);
			throw new Exception(errMsg);
		}
		service.getSpaceService().addSpace(null, spaceid, owner, subject, description, members,
				new LinkedList<Map<String, String>>(), options, ISpace.SPACE_TYPE_CONVERSATION, new Date().getTime(), true, false);
		TransferQueue.sendUpdatesToDevices(service, members);
		return service.getSpaceService().getSpaceById(spaceid);
	}

	@Override
	public Map<String, String> addPrivateChat(String userid, String deviceid) throws Exception {
		String spaceid = getSpaceIdForContact(userid, deviceid);
		Map<String, String> chat = service.getSpaceService().getSpaceById(spaceid);
		if (chat == null || chat.isEmpty()) {
			List<Map<String, String>> members = new LinkedList<Map<String, String>>();
			Map<String, String> device = new HashMap<String, String>();
			device.put(IUser.USERID, userid);
			device.put(IUser.DEVICEID, deviceid);
			members.add(device);
			Map<String, String> options = new HashMap<String, String>();
			options.put(ISpace.SPACE_OPTION_PRIVATECONVERSATION, "true");
			service.getSpaceService().addSpace(null, spaceid, service.getUserService().getSelfID(), "Conv with " + userid, "",
					members, new LinkedList<Map<String, String>>(), options, ISpace.SPACE_TYPE_CONVERSATION,
					new Date().getTime(), false, false);
			chat = service.getSpaceService().getSpaceById(spaceid);
		}
		return chat;
	}

	@Override
	public Map<String, String> getPrivateChat(String userid, String deviceid) {
		return service.getSpaceService().getSpaceById(getSpaceIdForContact(userid, deviceid));
	}

	/**
	 * Both devices sort the two device ids, so they compute the same space id.
	 */
	@Override
	public String getSpaceIdForContact(String userid, String deviceid) {
		TreeSet<String> ids = new TreeSet<String>();
		ids.add(service.getNetworkService().getSelfDeviceID());
		ids.add(deviceid);
		StringBuilder sb = new StringBuilder();
		for (String id : ids)
			sb.append(id);
		return SpaceService.createSpaceID("", ISpace.SPACE_TYPE_CONVERSATION, sb.toString());
	}

	@Override
	public void deleteChat(String spaceid) {
		store().deleteMessages(spaceid);
		service.getSpaceService().deleteSpace(spaceid);
	}

	@Override
	public void leaveChat(String spaceid) throws Exception {
		for (Map<String, String> member : getMembers(spaceid))
			service.getMessageService().sendMessage(member.get(IUser.USERID), member.get(IUser.DEVICEID),
					IMessage.MSG_LEAVECHAT, XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		service.getSpaceService().deleteMembers(spaceid);
	}

	@Override
	public boolean isGroupChat(String spaceid) {
		return "true".equalsIgnoreCase(service.getSpaceService().getSpaceOption(spaceid, IMessage.ISGROUPCHAT));
	}

	@Override
	public Map<String, String> getChatDisplayDetails(String spaceid) {
		return service.getSpaceService().getSpaceById(spaceid);
	}

	@Override
	public void addMember(String spaceid, String userid, String deviceid) throws Exception {
		service.getSpaceService().addMember(spaceid, userid, deviceid);
		List<Map<String, String>> device = new LinkedList<Map<String, String>>();
		Map<String, String> d = new HashMap<String, String>();
		d.put(IUser.USERID, userid);
		d.put(IUser.DEVICEID, deviceid);
		device.add(d);
		TransferQueue.sendUpdatesToDevices(service, device);
	}

	@Override
	public void deleteMember(String spaceid, String userid, String deviceid) {
		service.getSpaceService().deleteMember(spaceid, userid, deviceid);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getMembers(String spaceid) {
		return new LinkedList<Map<String, String>>(service.getSpaceService().getMembers(spaceid));
	}

	/**
	 * An outgoing message (FLOW_OUT) is stored with its file, queued for every member device and
	 * pushed to those online; an incoming one (FLOW_IN) is stored once and published as MESSAGE,
	 * by updateFileLocation if its file is still on its way.
	 */
	@Override
	public Map<String, String> addMessage(ChatMessage message) throws Exception {
		String spaceid = message.spaceid;
		if (message.getFlow() == IMessage.FLOW_IN) {
			boolean known = !store().getMessage(spaceid, message.mesgid).isEmpty();
			Map<String, String> stored = store().addMessage(spaceid, message.mesgid, message.userid, message.deviceid,
					message.desc, IMessage.FLOW_IN, message.hasFiles() ? IMessage.HASFILES_TRUE : IMessage.HASFILES_FALSE,
					message.timestamp);
			if (!known) {
				service.getSpaceService().updateSpaceTimeStamp(spaceid);
				service.getSpaceService().setRead(spaceid, false);
				if (!message.hasFiles() || !store().getFiles(message.mesgid).isEmpty())
					EventService.publish(IEvent.EVENT.MESSAGE, stored);
			}
			return stored;
		}
		boolean hasFile = message.file != null && message.file.isFile();
		String fileid = message.fileid;
		if (hasFile) {
			Map<String, String> fileInfo = FileService.getFileInfo(service.getUserService().getSelfID(), message.file);
			if (fileid == null || fileid.isEmpty())
				fileid = fileInfo.get(IFile.FILEID);
			fileInfo.put(IFile.FILEID, fileid);
			List<Map<String, String>> files = new LinkedList<Map<String, String>>();
			files.add(fileInfo);
			service.getFilesService().addFiles(spaceid, files, ISpace.SPACE_TYPE_CONVERSATION);
		}
		Map<String, String> stored = store().addMessage(spaceid, message.mesgid, message.userid, message.deviceid,
				message.desc, IMessage.FLOW_OUT, hasFile ? IMessage.HASFILES_TRUE : IMessage.HASFILES_FALSE,
				message.timestamp);
		if (hasFile)
			store().addFile(message.mesgid, fileid, message.file.getAbsolutePath());
		service.getSpaceService().updateSpaceTimeStamp(spaceid);

		List<Map<String, String>> members = getMembers(spaceid);
		for (Map<String, String> member : members) {
			try {
				if (service.getContactsService().isOnline(member.get(IUser.USERID), member.get(IUser.DEVICEID)))
					pushPendingMessages(member.get(IUser.USERID), member.get(IUser.DEVICEID));
			} catch (Exception e) {
			}
		}
		if (hasFile)
			TransferQueue.sendUpdatesToDevices(service, members);
		return stored;
	}

	@Override
	public void deleteMessage(String spaceid, long mesgid, String userid, String deviceid, boolean deleteFiles) {
		if (deleteFiles) {
			for (Map<String, String> file : store().getFiles(mesgid)) {
				try {
					new File(file.get(IFile.URI)).delete();
					service.getFilesService().deleteFile(spaceid, file.get(IFile.FILEID));
				} catch (Exception e) {
				}
			}
		}
		store().deleteMessage(spaceid, mesgid);
	}

	/**
	 * The table is made again at once, because the store only creates it for a space it has not
	 * seen.
	 */
	@Override
	public void deleteMessages(String spaceid) {
		store().deleteMessages(spaceid);
		store().createMessageTable(spaceid);
	}

	@Override
	public IPagedResult getMessages(String spaceid, String orderBy, boolean ascending, int pageSize) {
		return store().getMessages(spaceid, orderBy, ascending, pageSize);
	}

	@Override
	public int getMessagesCountTotal(String spaceid) {
		try {
			return store().getMessages(spaceid, null, true, 1).getTotal();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getUnreadMessagesCount(String spaceid) {
		return store().getUnreadMessagesCount(spaceid);
	}

	@Override
	public List getFiles(long mesgid) {
		return store().getFiles(mesgid);
	}

	@Override
	public boolean isMessageSent(String spaceid, long mesgid) {
		return store().isMessageSent(spaceid, mesgid);
	}

	@Override
	public boolean isMessageSent(String spaceid, long mesgid, String userid, String deviceid) {
		return store().isMessageSent(spaceid, mesgid, userid, deviceid);
	}

	@Override
	public void setMessageRead(Map<String, String> message, byte read) {
		store().setMessageRead(message.get(ISpace.SPACEID), Long.parseLong(message.get(IMessage.MESGID)), read);
	}

	@Override
	public void setMessagesRead(String spaceid, byte read) {
		store().setMessagesRead(spaceid, IMessage.FLOW_IN, read);
	}

	@Override
	public void setMessageSent(String spaceid, long mesgid, String userid, String deviceid) {
		store().setMessageSent(spaceid, mesgid, userid, deviceid);
	}

	/**
	 * Sends each message still pending for the device as its own MSG_CHAT; the rows stay pending
	 * until the device's MSG_CHAT_READ.
	 */
	@Override
	public void pushPendingMessages(String userid, String deviceid) {
		for (Map<String, String> message : store().getUnsentMessages(userid, deviceid, 100)) {
			try {
				service.getMessageService().sendMessage(userid, deviceid, IMessage.MSG_CHAT, toXML(message));
			} catch (Exception e) {
				LogService.log("chat push failed to:" + userid + "#" + deviceid + ", err:" + e.getMessage(), Level.WARNING);
			}
		}
	}

	/**
	 * Called when a file of a conversation has been received: the chat message that named the
	 * file gets it at its final location, and is published as MESSAGE once it is stored.
	 */
	@Override
	public void updateFileLocation(String spaceid, String fileid, String path) {
		String key = PENDING_FILE_PREF + spaceid + "-" + fileid;
		String mesgid = service.getPreferencesService().getPref(key, null);
		if (mesgid == null || mesgid.isEmpty())
			return;
		try {
			store().addFile(Long.parseLong(mesgid), fileid, path);
			service.getPreferencesService().setPref(key, null);
			Map<String, String> message = store().getMessage(spaceid, Long.parseLong(mesgid));
			if (!message.isEmpty())
				EventService.publish(IEvent.EVENT.MESSAGE, message);
		} catch (Exception e) {
			LogService.log("chat file location not stored:" + fileid + ", err:" + e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * MSG_CHAT content: the message, the chat's subject, owner, options and members (with this
	 * device), and the message's files; ChatHandler reads it.
	 */
	private String toXML(Map<String, String> message) {
		String spaceid = message.get(ISpace.SPACEID);
		Map<String, String> space = service.getSpaceService().getSpaceById(spaceid);
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IMessage.MESGID, message.get(IMessage.MESGID)));
		sb.append(XMLUtil.xmlTag(IMessage.CREATED, message.get(IMessage.CREATED)));
		String desc = message.get(IMessage.DESCRIPTION) == null ? "" : message.get(IMessage.DESCRIPTION);
		sb.append(XMLUtil.xmlTag(IMessage.DESCRIPTION, new String(new Base64().encode(desc.getBytes(StandardCharsets.UTF_8)))));
		sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, space.get(ISpace.SUBJECT)));
		sb.append(XMLUtil.xmlTag(ISpace.OWNER, space.get(ISpace.OWNER)));
		sb.append("<options>");
		sb.append(XMLUtil.mapToXML(service.getSpaceService().getSpaceOptions(spaceid)));
		sb.append("</options>");
		sb.append("<members>");
		for (Map<String, String> member : getMembers(spaceid))
			sb.append("<member>").append(XMLUtil.xmlTag(IUser.USERID, member.get(IUser.USERID)))
					.append(XMLUtil.xmlTag(IUser.DEVICEID, member.get(IUser.DEVICEID))).append("</member>");
		sb.append("<member>").append(XMLUtil.xmlTag(IUser.USERID, service.getUserService().getSelfID()))
				.append(XMLUtil.xmlTag(IUser.DEVICEID, service.getNetworkService().getSelfDeviceID())).append("</member>");
		sb.append("</members>");
		sb.append("<files>");
		for (Map<String, String> file : store().getFiles(Long.parseLong(message.get(IMessage.MESGID)))) {
			sb.append("<file>").append(XMLUtil.xmlTag(IFile.FILEID, file.get(IFile.FILEID)))
					.append(XMLUtil.xmlTag(IFile.FILENAME, new File(file.get(IFile.URI)).getName())).append("</file>");
		}
		sb.append("</files>");
		return sb.toString();
	}
}
