package com.eldanex.base.file;

import com.eldanex.base.file.SettingsStore.SettingKey;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The folders of an installation. The system folder (SYSTEMPATH, else <home>/Eldanex) holds the
 * per-user databases, conf/, cache/ and thumbnails/; the data folder (DOWNLOADPATH, else
 * <home>/Desktop/Eldanex) holds what is received.
 */
public class DownloadDirectories {

    private File systemDirectory;
    private File dataDirectory;

    public synchronized File getSystemDirectory() {
        if (systemDirectory != null) {
            return systemDirectory;
        }
        String path = EldanexProperties.getProperty(SettingKey.SYSTEMPATH.name());
        return path != null && !path.isEmpty() ? new File(path) : new File(System.getProperty("user.home"), "Eldanex");
    }

    public synchronized void setSystemDirectory(File dir) {
        systemDirectory = dir;
    }

    public synchronized void setDataDirectory(File dir) {
        dataDirectory = mkdirs(dir);
    }

    public synchronized File getDataDir() {
        if (dataDirectory != null) {
            return dataDirectory;
        }
        String path = EldanexProperties.getProperty(SettingKey.DOWNLOADPATH.name());
        return path != null && !path.isEmpty() ? new File(path) : new File(System.getProperty("user.home"), "Desktop/Eldanex");
    }

    public File getCacheDir() {
        return mkdirs(new File(getSystemDirectory(), "cache"));
    }

    public File getConfDir() {
        return mkdirs(new File(getSystemDirectory(), "conf"));
    }

    public File getThumbnailsDir() {
        return mkdirs(new File(getSystemDirectory(), "thumbnails"));
    }

    /**
     * One thumbnail per source path, named after it.
     */
    public File getThumbnailFile(File file) {
        return new File(getThumbnailsDir(), UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes()) + ".jpg");
    }

    /**
     * Where the private-cloud access files made for members are put.
     */
    public File getPCAccessFilesDir() {
        return mkdirs(new File(getDataDir(), "access-files"));
    }

    public File getPrefsFile() {
        return new File(getConfDir(), "preferences.properties");
    }

    public File getSendRulesFile() {
        return new File(getConfDir(), "sendrules.xml");
    }

    public File getSendRulesBackupFile() {
        return new File(getConfDir(), "sendrules-backup.xml");
    }

    public File getDatabaseDir(String userid) {
        return new File(getSystemDirectory(), userid);
    }

    public File getProfilePicFile(String userid) {
        return new File(mkdirs(new File(getCacheDir(), "profiles")), UUID.nameUUIDFromBytes(String.valueOf(userid).toLowerCase().getBytes()) + ".jpg");
    }

    /**
     * Makes room for a received file: an existing target is renamed to "name (n).ext" with the
     * first free n (BACKUP) or deleted (OVERWRITE).
     */
    public static void applyVersionControlPolicy(File target, IVersion.RECEIVEFILEEXISTPOLICY policy) {
        if (target == null || !target.exists()) {
            return;
        }
        if (policy == IVersion.RECEIVEFILEEXISTPOLICY.BACKUP) {
            String name = target.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            File backup;
            int n = 1;
            do {
                backup = new File(target.getParentFile(), base + " (" + n++ + ")" + ext);
            } while (backup.exists());
            if (!target.renameTo(backup)) {
                LogService.log("backup of existing file failed: " + target, Level.WARNING);
            }
        } else if (!target.delete()) {
            LogService.log("existing file could not be replaced: " + target, Level.WARNING);
        }
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }
}
