package com.eldanex.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.apps.settings.SignedIn;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The update check at login and on the account page: the install folder's digest against the
 * update host's (the stand-in, serving a folder).
 */
class AppUpdaterTest {

	@Test
	void onlyADigestThatDiffersFromTheInstalledOneIsAnUpdate() throws Exception {
		SignedIn.start();
		// the install folder is the one that holds the program's classes
		File installed = new File(new File(AppUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile(), "digest.txt");
		File served = SignedIn.dir.resolve("updates").resolve("digest.txt").toFile();
		try {
			Files.writeString(installed.toPath(), "eldanex.jar = 1a2b\nlib/h2.jar = 3c4d\n");
			Files.writeString(served.toPath(), "eldanex.jar = 1a2b\nlib/h2.jar = 3c4d\n");
			assertFalse(new AppUpdater(true).hasPendingUpdates());
			Files.writeString(served.toPath(), "eldanex.jar = 9f9f\nlib/h2.jar = 3c4d\n");
			assertTrue(new AppUpdater(true).hasPendingUpdates());
			// a name outside the install folder is never an update
			Files.writeString(served.toPath(), "eldanex.jar = 1a2b\nlib/h2.jar = 3c4d\n../evil.jar = 1\n");
			assertFalse(new AppUpdater(true).hasPendingUpdates());
		} finally {
			installed.delete();
		}
	}

	/**
	 * With auto update off, the update is announced in the form the notification handler reads
	 * (a subject and a description).
	 */
	@Test
	void anUpdateThatMayNotBeAppliedIsAnnounced() throws Exception {
		SignedIn.start();
		BlockingQueue<Object> notices = new LinkedBlockingQueue<Object>();
		ICallback<IEvent.EVENT, Object> callback = (e, data) -> notices.add(data);
		EventService.subscribe(IEvent.EVENT.NOTIFY, callback);
		SignedIn.service.getPreferencesService().setPref(IPreferences.DO_AUTO_UPDATES, "false");
		try {
			new AppUpdater(true).applyUpdates(false);
			Map<?, ?> notice = (Map<?, ?>) notices.poll(10, TimeUnit.SECONDS);
			assertEquals("A new version is available", notice.get(ISpace.SUBJECT));
			assertTrue(notice.get(ISpace.DESCRIPTION).toString().contains("do not allow auto update"));
		} finally {
			SignedIn.service.getPreferencesService().setPref(IPreferences.DO_AUTO_UPDATES, "true");
			EventService.unSubscribe(IEvent.EVENT.NOTIFY, callback);
		}
	}
}
