package com.eldanex.drive.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanex.base.service.ISpace;
import com.eldanex.drive.common.service.DriveTestSession;
import com.eldanex.drive.common.service.IPreferences;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NotificationServiceImplTest
{
	@Test
	void fileEventsAreMailedOnlyToUsersWhoSubscribedToThatEvent() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		String spaceid = DriveTestSession.addShare(Collections.<String, String>emptyMap()).get(ISpace.SPACEID);
		String self = shares.getCoreService().getUserService().getSelfID();
		shares.setNofiticationPreference(spaceid, self, IPreferences.NOTIFY_ADD_FILE, true);
		File added = new File(shares.getBaseFolder(spaceid), "added.txt");
		File deleted = new File(shares.getBaseFolder(spaceid), "deleted.txt");
		Map<String, HashSet<File>> events = new HashMap<String, HashSet<File>>();
		events.put(IPreferences.NOTIFY_ADD_FILE, new HashSet<File>(Collections.singleton(added)));
		events.put(IPreferences.NOTIFY_DELETE_FILE, new HashSet<File>(Collections.singleton(deleted)));

		shares.getNotificationService().sendFileEventEmail(Collections.singletonMap(spaceid, events));

		List<Object[]> mails = new ArrayList<Object[]>();
		for (Object[] call : DriveTestSession.calls) {
			if (call[0].equals("sendEmail") && ((String) call[3]).contains(added.getParent())) {
				mails.add(call);
			}
		}
		assertEquals(1, mails.size());
		assertEquals(List.of(self), new ArrayList<Object>((Collection<?>) mails.get(0)[1]));
		assertEquals(added.getAbsolutePath() + "\n", mails.get(0)[3]);
	}
}
