package com.eldanex.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.apps.settings.SignedIn;

import java.io.File;
import java.nio.file.Files;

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
}
