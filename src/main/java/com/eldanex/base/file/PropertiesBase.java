package com.eldanex.base.file;

import com.eldanex.base.file.SettingsStore.SettingKey;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * The eldanex.properties file of an installation. It lives in the system folder: SYSTEMPATH when
 * that is given on the command line, else <home>/Eldanex. It is read on first use; command-line
 * arguments (KEY=VALUE, leading dashes allowed) override the values of the file, also after a
 * reload.
 */
public class PropertiesBase {

    private static final String FILENAME = "eldanex.properties";
    private static final Properties properties = new Properties();
    private static final Properties loginExtraProperties = new Properties();
    private static final Map<String, String> args = new LinkedHashMap<>();
    private static boolean inited = false;

    protected PropertiesBase() {
    }

    private static synchronized void ensureLoaded() {
        if (!inited) {
            loadFromFile();
        }
    }

    public static synchronized String getProperty(String key) {
        ensureLoaded();
        return properties.getProperty(key);
    }

    /**
     * A null value removes the key.
     */
    public static synchronized void setProperty(String key, String value) {
        ensureLoaded();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Reads the file again (a missing file gives no values), then applies the command-line
     * arguments over it.
     */
    public static synchronized void loadFromFile() {
        properties.clear();
        File file = getFile();
        if (file.isFile()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (Exception e) {
            }
        }
        properties.putAll(args);
        inited = true;
    }

    public static synchronized void save() {
        ensureLoaded();
        File file = getFile();
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            properties.store(os, null);
        } catch (Exception e) {
            LogService.log("cannot save " + file + ": " + e.getMessage(), Level.SEVERE);
        }
    }

    /**
     * Adds the arguments to those already given, then loads the file (in the folder that
     * SYSTEMPATH names, when given) with them applied.
     */
    public static synchronized void loadFromArgs(Map<String, String> map) throws Exception {
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                args.put(e.getKey(), e.getValue());
            }
        }
        loadFromFile();
    }

    /**
     * Each argument of the form KEY=VALUE (with or without leading dashes) is a property; other
     * arguments are left to the program.
     */
    public static synchronized void loadFromArgs(String[] argv) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (argv != null) {
            for (String arg : argv) {
                int eq = arg == null ? -1 : arg.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = arg.substring(0, eq).replaceFirst("^-+", "");
                if (!key.isEmpty()) {
                    map.put(key, arg.substring(eq + 1));
                }
            }
        }
        loadFromArgs(map);
    }

    public static synchronized String propertiesToString() {
        ensureLoaded();
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            sb.append(key).append('=').append(properties.getProperty(key)).append('\n');
        }
        return sb.toString();
    }

    /**
     * A copy of the current values.
     */
    public static synchronized Properties getProperties() {
        ensureLoaded();
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    /**
     * Values kept in memory for the next login only; they are never saved.
     */
    public static synchronized void setLoginExtraProperty(String key, String value) {
        if (value == null) {
            loginExtraProperties.remove(key);
        } else {
            loginExtraProperties.setProperty(key, value);
        }
    }

    public static synchronized Properties getLoginExtraProperties() {
        return loginExtraProperties;
    }

    /**
     * Deletes the file and forgets its values; the command-line arguments stay in force.
     */
    public static synchronized void delete() {
        getFile().delete();
        properties.clear();
        properties.putAll(args);
        inited = true;
    }

    public static synchronized File getFile() {
        String dir = args.get(SettingKey.SYSTEMPATH.name());
        if (dir == null || dir.isEmpty()) {
            return new File(new File(System.getProperty("user.home"), "Eldanex"), FILENAME);
        }
        return new File(dir, FILENAME);
    }

    public static synchronized boolean isInited() {
        return inited;
    }
}
