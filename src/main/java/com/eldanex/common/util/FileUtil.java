package com.eldanex.common.util;

import com.eldanex.base.service.IOService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and stream helpers of common/; the text ones hand on to base.service.IOService.
 */
public class FileUtil {

	public static String readStreamIntoString(InputStream is) throws Exception {
		return IOService.readStreamIntoString(is);
	}

	public static String readFileIntoString(File file) throws Exception {
		return IOService.readFileIntoString(file);
	}

	public static void writeStringtoFile(String text, File file) throws Exception {
		IOService.writeStringToFile(text, file);
	}

	public static void writeURLtoFile(URL url, File file) throws IOException {
		try (InputStream is = url.openStream()) {
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * A string with a scheme is taken as a URI, anything else as a file path; null or empty gives
	 * null.
	 */
	public static URI createURIFromString(String s) {
		if (s == null || s.isEmpty())
			return null;
		try {
			URI uri = new URI(s);
			if (uri.getScheme() != null && uri.getScheme().length() > 1)
				return uri;
		} catch (URISyntaxException e) {
		}
		return new File(s).toURI();
	}

	/**
	 * Creates the folder with its parents; fails when it is not a writable folder afterwards.
	 */
	public static void createDataDir(String path) throws IOException {
		File dir = new File(path);
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite())
			throw new IOException("Not a writable folder: " + path);
	}
}
