/*
 * Implements the platform service with two fixed directories: a system directory, and a download
 * directory that getDataDir hands out as the data directory. The thumbnail, file chooser and
 * notification operations throw UnsupportedOperationException, and the login and logout hooks do
 * nothing.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IPlatformService;

import java.io.File;
import java.util.List;

/**
 * File system known paths
 */
public class GenericPlatformService implements IPlatformService {

    final File systemPath;
    final File downloadPath;

    public GenericPlatformService(File system, File download) {
        systemPath = system;
        downloadPath = download;
        // Both directories are created at construction, before either getter can return them; the
        // mkdirs results are not checked.
        systemPath.mkdirs();
        downloadPath.mkdirs();
    }

    public byte[] getThumbnailBytes(File file, int width, int height) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void createThumbnail(File file, Object frame, int width, int height) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<Object> showFileChooser(Object jfile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void showNotification(String action, String title, boolean removeafterclick, String displaytext, Object notificationCallback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void postLogin() {
    }

    public void preLogout() {
    }

    public void postLogout() {
    }

    public File getSystemDir() {
        return systemPath;
    }

    public File getDataDir() {
        return downloadPath;
    }
}
