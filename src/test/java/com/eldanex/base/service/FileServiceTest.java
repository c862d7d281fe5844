package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileServiceTest
{
	@TempDir
	Path dir;

	@Test
	void relativePathIsTheFolderOfTheFileBelowTheBase() throws Exception
	{
		File file = dir.resolve("alpha/a").toFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "x");
		assertEquals("alpha", FileService.relativePath(dir.toFile(), file));
		File top = dir.resolve("a").toFile();
		Files.writeString(top.toPath(), "y");
		assertEquals("", FileService.relativePath(dir.toFile(), top));
	}

	@Test
	void aZipOfAMissingFileFailsAndLeavesNoArchive() throws Exception
	{
		Path present = Files.writeString(dir.resolve("a.txt"), "a");
		File zip = dir.resolve("files.zip").toFile();
		List<Map<String, String>> files = List.of(Map.of(IFile.URI, present.toString()),
				Map.of(IFile.URI, dir.resolve("gone.txt").toString()));
		assertThrows(Exception.class, () -> FileService.copyFilesAsZip(files, zip, 0));
		assertFalse(zip.exists());
	}
}
