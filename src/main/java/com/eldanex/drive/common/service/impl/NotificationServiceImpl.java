package com.eldanex.drive.common.service.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.INotificationService;
import com.eldanex.drive.common.service.IPreferences;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * E-mails the owner and members of a share who subscribed to an event (the preference of the
 * same name) the files of that event, one mail a share and event, through the message service.
 */
public class NotificationServiceImpl implements INotificationService {

	private final IService coreService;
	private final IShareService shareService;

	protected NotificationServiceImpl(IService coreService, IShareService shareService) {
		this.coreService = coreService;
		this.shareService = shareService;
	}

	/**
	 * fileEvents: share id, then event (IPreferences.NOTIFY_ADD_FILE, NOTIFY_MODIFY_FILE or
	 * NOTIFY_DELETE_FILE), then the files.
	 */
	@Override
	public void sendFileEventEmail(Map<String, Map<String, HashSet<File>>> fileEvents) {
		for (String spaceid : fileEvents.keySet()) {
			try {
				Map<String, String> share = shareService.getShare(spaceid);
				Set<String> users = new LinkedHashSet<String>();
				users.add(share.get(ISpace.OWNER));
				for (Map<String, String> member : shareService.getMembers(spaceid))
					users.add(member.get(IUser.USERID));
				for (Map.Entry<String, HashSet<File>> event : fileEvents.get(spaceid).entrySet()) {
					Set<String> recipients = new LinkedHashSet<String>();
					for (String user : users) {
						if (shareService.getNofiticationPreference(spaceid, user, event.getKey()))
							recipients.add(user);
					}
					if (recipients.isEmpty() || event.getValue().isEmpty())
						continue;
					StringBuilder body = new StringBuilder();
					for (File file : event.getValue())
						body.append(file.getAbsolutePath()).append("\n");
					coreService.getMessageService().sendEmail(recipients,
							share.get(ISpace.SUBJECT) + ": " + getEventName(event.getKey()), body.toString());
				}
			} catch (Exception e) {
				LogService.log("share notification failed for " + spaceid + ", msg:" + e.getMessage(), Level.WARNING);
			}
		}
	}

	private static String getEventName(String event) {
		if (IPreferences.NOTIFY_ADD_FILE.equals(event))
			return "files added";
		if (IPreferences.NOTIFY_DELETE_FILE.equals(event))
			return "files deleted";
		return "files modified";
	}
}
