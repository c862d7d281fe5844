package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.providers.h2.H2Provider;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PagedResultTest
{
	@TempDir
	Path dir;

	@Test
	void pagesAreWalkedToTheEndAndBack() throws Exception
	{
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString()));
		DownloadService.setSystemDirectory(dir.toFile());
		H2Provider db = new H2Provider();
		db.init("pager@example.com", "unused");
		try
		{
			db.sqlExecute("CREATE TABLE T (N INT)");
			for (int i = 0; i < 25; i++)
				db.sqlExecute("INSERT INTO T VALUES (" + i + ")");
			IPagedResult pr = new PagedResult(db, "SELECT N FROM T ORDER BY N DESC", 10);
			assertEquals(25, pr.getTotal());
			assertEquals("24", pr.next().get(0).get("N"));
			assertEquals("14", pr.next().get(0).get("N"));
			List<Map<String, String>> last = pr.next();
			assertEquals(5, last.size());
			assertEquals("0", last.get(4).get("N"));
			assertThrows(NoNextPageException.class, pr::next);
			assertEquals("14", pr.previous().get(0).get("N"));
			assertEquals(2, pr.getCurrentPage());

			pr.setOffset(pr.getOffset());
			assertEquals("14", pr.next().get(0).get("N"));
			assertThrows(NoNextPageException.class, new PagedResult(db, "SELECT N FROM T WHERE N < 0", 10)::next);
		} finally
		{
			db.close();
		}
	}
}
