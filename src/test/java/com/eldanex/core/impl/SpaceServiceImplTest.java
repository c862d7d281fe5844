package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpaceServiceImplTest
{
	@TempDir
	static Path dir;

	static SQLService sql;

	static SpaceServiceImpl spaces;

	@BeforeAll
	static void open() throws Exception
	{
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString()));
		DownloadService.setSystemDirectory(dir.toFile());
		sql = new SQLService(new H2Provider());
		sql.init("alice@example.com", "unused");
		// the service holds only what the space service reaches here: the database
		spaces = new SpaceServiceImpl(Stubs.of(IService.class, Map.of("getPersistenceService", sql)));
	}

	@AfterAll
	static void close()
	{
		sql.close();
	}

	@Test
	void unsentCommentFollowsItsParentThoughCreatedBefore()
	{
		long now = System.currentTimeMillis();
		sql.getSpacesService().addSpace("parent", "comment", "bob@example.com", "Re: photos", "", ISpace.SPACE_TYPE_COMMENT, now - 60000);
		sql.getSpacesService().addSpace(null, "parent", "alice@example.com", "Photos", "", ISpace.SPACE_TYPE_SENT, now);
		sql.getSpacesService().addSpace(null, "other", "alice@example.com", "Docs", "", ISpace.SPACE_TYPE_SENT, now + 60000);
		sql.getMembersService().addMember("parent", "bob@example.com", "bob-pc");
		sql.getMembersService().addMember("other", "bob@example.com", "bob-pc");

		List<Map<String, String>> unsent = spaces.getUnSentSpacesForUser("bob@example.com", "bob-pc",
				Set.of(ISpace.SPACE_TYPE_SENT, ISpace.SPACE_TYPE_COMMENT));

		assertEquals(List.of("parent", "comment", "other"), unsent.stream().map(s -> s.get(ISpace.SPACEID)).toList());
	}
}
