package com.eldanex.drive.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.ISpace;
import com.eldanex.drive.common.service.DriveTestSession;
import com.eldanex.drive.common.service.IPreferences;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FolderWatcherServiceImplTest
{
	@Test
	void aFileCreatedInAWatchedFolderAppearsInTheFileEvents() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		String spaceid = DriveTestSession.addShare(Collections.<String, String>emptyMap()).get(ISpace.SPACEID);
		File sub = new File(shares.getBaseFolder(spaceid), "sub");
		sub.mkdir();
		FolderWatcherServiceImpl watcher = new FolderWatcherServiceImpl(shares);
		try {
			watcher.sync();
			File file = new File(sub, "new.txt");
			new FileOutputStream(file).close();
			Set<File> added = new HashSet<File>();
			for (int i = 0; i < 100 && !added.contains(file); i++) {
				Thread.sleep(100);
				Map<String, HashSet<File>> events = watcher.getFileEvents().get(spaceid);
				if (events != null && events.containsKey(IPreferences.NOTIFY_ADD_FILE))
					added.addAll(events.get(IPreferences.NOTIFY_ADD_FILE));
			}
			assertTrue(added.contains(file), added.toString());
		} finally {
			watcher.close();
		}
	}
}
