package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportServiceTest {

	@TempDir
	Path dir;

	@Test
	void csvReportHoldsTheTransfersAskedFor() throws Exception {
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString(), "INTERNALIP", "127.0.0.1"));
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		TestDevice ann = new TestDevice(dir, "ann@example.com", "ann-pc");
		String space = UUID.randomUUID().toString();
		ann.service.getSpaceService().addSpace(null, space, ann.user, "Plans", "", ISpace.SPACE_TYPE_SENT, System.currentTimeMillis());
		long now = System.currentTimeMillis();
		log(ann, space, IFile.FILE_STATUS_SENT, "sent, \"quoted\".txt", new Date(now - 60000));
		log(ann, space, IFile.FILE_STATUS_RECEIVED, "received.txt", new Date(now - 60000));
		log(ann, space, IFile.FILE_STATUS_SENT, "old.txt", new Date(now - 86400000L * 10));

		Path report = ann.service.getReportService().saveReportAsCSV(dir.toFile(), IFile.FILE_STATUS_SENT, "%",
				new Date(now - 86400000L), new Date(now)).toPath();

		List<String> lines = Files.readAllLines(report, StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains(IFile.FILENAME));
		assertTrue(lines.get(1).contains("\"sent, \"\"quoted\"\".txt\""));
		assertTrue(lines.get(1).contains("\"Plans\""));
	}

	private static void log(TestDevice d, String space, byte status, String name, Date when) {
		d.service.getFilesService().addXferLog(space, UUID.randomUUID().toString(), status, d.user, d.device, "127.0.0.1",
				"bob@example.com", "bob-pc", "127.0.0.1", when, 100, 10, name, "/tmp/" + name, "Plans", 100);
	}
}
