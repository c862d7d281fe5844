package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadServiceImplTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void settings() throws Exception {
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1" });
	}

	@Test
	void eachLayoutGivesItsFolder() {
		TestServices s = new TestServices();
		File base = dir.resolve("downloads").toFile();
		DownloadService.setDataDirectory(base);
		File me = new File(base, "me@x.example");
		String[] expected = { "ann@x.example/a_b - 42", "ann@x.example/a_b", "ann@x.example", "a_b - 42", "a_b", "" };
		for (int algo = 0; algo < expected.length; algo++) {
			s.prefs.put("DOWNLOAD_FOLDER_ALGO", Integer.toString(algo));
			assertEquals(new File(me, expected[algo]).getAbsolutePath(),
					s.downloads.getDownloadSpaceFolder("ann@x.example", "a/b", "42").getAbsolutePath(), "layout " + algo);
		}
		s.prefs.put("DOWNLOAD_FOLDER_INC_SELFID", "false");
		s.prefs.put("DOWNLOAD_FOLDER_ALGO", "0");
		File file = s.downloads.getDownloadFileForUser("a/b", "ann@x.example", "sub/f.txt", "42");
		assertEquals(new File(base, "ann@x.example/a_b - 42/sub/f.txt"), file);
		assertTrue(file.getParentFile().isDirectory());
	}
}
