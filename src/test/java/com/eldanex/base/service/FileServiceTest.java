package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
}
