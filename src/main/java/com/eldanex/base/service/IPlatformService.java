package com.eldanex.base.service;

import java.io.File;
import java.util.List;

/**
 * What the platform (desktop, generic) provides: thumbnails, file chooser, notifications, login
 * hooks and the system and data directories.
 */
public interface IPlatformService
{
	public byte[] getThumbnailBytes(File file, int width, int height) throws Exception;

	public void createThumbnail(File file, Object target, int width, int height);

	public List<Object> showFileChooser(Object owner);

	public void showNotification(String title, String message, boolean enableOnClick, String actionGroup, Object object);

	public void postLogin();

	public void preLogout();

	public void postLogout();

	public File getSystemDir();

	public File getDataDir();
}
