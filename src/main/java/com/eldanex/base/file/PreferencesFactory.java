package com.eldanex.base.file;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Makes the settings store of PreferencesService: a properties file in the conf folder
 * (DownloadService.getPrefsFile), read on first use.
 */
public class PreferencesFactory {

    private PreferencesFactory() {
    }

    public static SettingsStore getSettingsStore() {
        return new FileSettingsStore();
    }

    private static final class FileSettingsStore implements SettingsStore {
        private final Properties settings = new Properties();
        private boolean loaded = false;

        /**
         * Replaces the values in memory with those of the file; a missing file gives none.
         */
        @Override
        public synchronized void load() {
            settings.clear();
            File file = DownloadService.getPrefsFile();
            if (file.isFile()) {
                try (InputStream is = new FileInputStream(file)) {
                    settings.load(is);
                } catch (Exception e) {
                }
            }
            loaded = true;
        }

        private void ensureLoaded() {
            if (!loaded) {
                load();
            }
        }

        @Override
        public synchronized String getSetting(String name, String defaultValue) {
            ensureLoaded();
            return settings.getProperty(name, defaultValue);
        }

        /**
         * A null value removes the setting.
         */
        @Override
        public synchronized void setSetting(String name, String value) {
            ensureLoaded();
            if (value == null) {
                settings.remove(name);
            } else {
                settings.setProperty(name, value);
            }
        }

        @Override
        public synchronized Map<String, String> getAll() {
            ensureLoaded();
            Map<String, String> all = new HashMap<>();
            for (String name : settings.stringPropertyNames()) {
                all.put(name, settings.getProperty(name));
            }
            return all;
        }

        @Override
        public synchronized void save() {
            ensureLoaded();
            File file = DownloadService.getPrefsFile();
            file.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(file)) {
                settings.store(os, null);
            } catch (Exception e) {
                LogService.log("cannot save " + file + ": " + e.getMessage(), Level.SEVERE);
            }
        }
    }
}
