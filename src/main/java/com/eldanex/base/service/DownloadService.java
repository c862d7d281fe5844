/*
 * Static access point for the client's file locations. Every call but one is forwarded to a single
 * shared DownloadDirectories, so directories set through setSystemDirectory or setDataDirectory
 * are held by the same instance the getters read from.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.DownloadDirectories;

import java.io.File;

public class DownloadService {
    /**
     * Created when the class loads and never replaced, so all callers share its state.
     */
    private final static DownloadDirectories dlimpl = new DownloadDirectories();
    public static File getSystemDirectory() {
        return dlimpl.getSystemDirectory();
    }

    public static void setSystemDirectory(File dir) {
        dlimpl.setSystemDirectory(dir);
    }

    public static void setDataDirectory(File dir) {
        dlimpl.setDataDirectory(dir);
    }
    
    public static File getDataDir() {
        return dlimpl.getDataDir();
    }

    public static File getCacheDir() {
        return dlimpl.getCacheDir();
    }

    public static File getConfDir() {
        return dlimpl.getConfDir();
    }

    public static File getThumbnailsDir() {
        return dlimpl.getThumbnailsDir();
    }

    public static File getThumbnailFile(File file) {
        return dlimpl.getThumbnailFile(file);
    }

    public static File getPCAccessFilesDir() {
        return dlimpl.getPCAccessFilesDir();
    }

    public static File getPrefsFile() {
        return dlimpl.getPrefsFile();
    }

    public static File getSendRulesFile() {
        return dlimpl.getSendRulesFile();
    }

    public static File getSendRulesBackupFile() {
        return dlimpl.getSendRulesBackupFile();
    }

    public static File getDatabaseDir(String userid) {
        return dlimpl.getDatabaseDir(userid);
    }

    public static File getProfilePicFile(String userid) {
        return dlimpl.getProfilePicFile(userid);
    }

    /**
     * Calls a static method of DownloadDirectories rather than going through the shared instance.
     */
    public static void applyVersionControlPolicy(File downloadfile, IVersion.RECEIVEFILEEXISTPOLICY policy) {
        DownloadDirectories.applyVersionControlPolicy(downloadfile, policy);
    }

}
