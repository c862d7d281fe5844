package com.eldanex.base.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.eldanex.base.service.IVersion.RECEIVEFILEEXISTPOLICY;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadDirectoriesTest
{
	@TempDir
	Path dir;

	@Test
	void existingTargetIsBackedUpUnderAFreeNameOrDeleted() throws Exception
	{
		File target = dir.resolve("a.txt").toFile();
		Files.writeString(target.toPath(), "v1");
		Files.writeString(dir.resolve("a (1).txt"), "older");
		DownloadDirectories.applyVersionControlPolicy(target, RECEIVEFILEEXISTPOLICY.BACKUP);
		assertFalse(target.exists());
		assertEquals("v1", Files.readString(dir.resolve("a (2).txt")));

		Files.writeString(target.toPath(), "v2");
		DownloadDirectories.applyVersionControlPolicy(target, RECEIVEFILEEXISTPOLICY.OVERWRITE);
		assertFalse(target.exists());
		assertEquals(2, dir.toFile().list().length);
	}
}
