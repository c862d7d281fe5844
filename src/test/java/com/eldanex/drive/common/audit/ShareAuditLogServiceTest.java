package com.eldanex.drive.common.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IUser;
import com.eldanex.providers.h2.H2Provider;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareAuditLogServiceTest
{
	@TempDir
	Path dir;

	@Test
	void anAuditEntryAddedIsFoundByItsUri() throws Exception
	{
		DownloadService.setSystemDirectory(dir.toFile());
		H2Provider db = new H2Provider();
		db.init("owner@example.com", "");
		try {
			ShareAuditLogService audit = new ShareAuditLogService(db);
			String spaceid = UUID.randomUUID().toString();
			String uri = new File(dir.toFile(), "it's.txt").getAbsolutePath();
			audit.addAuditLog(spaceid, "guest@example.com", "127.0.0.1", 1000L, "SHARE_ACTION_VIEW", uri);
			audit.addAuditLog(spaceid, "guest@example.com", "127.0.0.1", 2000L, "SHARE_ACTION_ADD", uri + ".bak");

			List<Map<String, String>> page = audit.getAuditLogs(spaceid, uri, 10L).next();
			assertEquals(1, page.size());
			assertEquals(uri, page.get(0).get(IFile.URI));
			assertEquals("SHARE_ACTION_VIEW", page.get(0).get("ACTION"));
			assertEquals("guest@example.com", page.get(0).get(IUser.USERID));
		} finally {
			db.close();
		}
	}
}
