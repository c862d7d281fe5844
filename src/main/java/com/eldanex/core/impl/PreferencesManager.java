/*
 * Stores preferences through the persistence layer's preference service, and its typed getters
 * fall back to the given default on missing values or parse errors. Construction copies every
 * non-empty entry from PreferencesService into that store through setPref. All stored preferences
 * can be written to prefs-impex.xml in the config directory. They can also be read back from that
 * file on a background thread, which deletes the file afterwards. A static flag shared by all
 * instances makes a new export or import return early while one is marked as running.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreferencesManager implements IPreferencesService {
    private IService service;

    /**
     * setPref enforces the length limits, so an entry with a key over 100 or a value over 256
     * characters is stored with a null value. Any failure while copying is swallowed, and
     * construction still completes.
     */
    public PreferencesManager(IService service) {
        this.service = service;

        try {

            Map<String, String> prefs = PreferencesService.getPrefs();

            for (String key : prefs.keySet()) {
                try {
                    String value = prefs.get(key);
                    if (value == null || value.isEmpty()) {
                        continue;
                    }

                    setPref(key, value);

                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public final String getPref(String prop, String defaultValue) {
        String value = null;
        try {
            // Any exception from the persistence layer is swallowed, and a null result becomes
            // defaultValue, so null is returned only when defaultValue is null.
            value = service.getPersistenceService().getPreferencesService().getPref(prop, defaultValue);
        } catch (Exception e) {
        }

        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * parseBoolean never throws and returns false for anything other than "true" in any letter
     * case, so a stored "yes" reads as false rather than defaultValue.
     */
    @Override
    public final boolean getBooleanPref(String prop, boolean defaultValue) {
        try {
            return Boolean.parseBoolean(getPref(prop, Boolean.toString(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A stored "abc", or a number outside the int range, throws NumberFormatException here and
     * yields defaultValue.
     */
    @Override
    public final int getIntegerPref(String prop, int defaultValue) {
        try {
            return Integer.parseInt(getPref(prop, Integer.toString(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public final long getLongPref(String prop, long defaultValue) {
        try {
            return Long.parseLong(getPref(prop, Long.toString(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Keys of up to 100 characters with non-null values of up to 256 characters are stored as
     * given; anything else stores the key with a null value. The exception thrown for a long key
     * is caught below, so callers never see it. Example: a 300-character value under key x stores
     * x as null.
     */
    @Override
    public final void setPref(String prop, String value) {
        try {
            if (prop.length() <= 100 && value != null && value.length() <= 256) {
                service.getPersistenceService().getPreferencesService().setPref(prop, value);
            } else {
                service.getPersistenceService().getPreferencesService().setPref(prop, null);
                if (prop.length() > 100) {
                    throw new RuntimeException(
                            "Preference length should less than 100 chars & value less than 256:" + prop + ":" + value);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing, so stored preferences are kept.
     */
    @Override
    public final void deleteAll() {
    }

    private static AtomicBoolean importExportRunning = new AtomicBoolean(false);

    /**
     * Sets the flag before choosing a thread. exportPrefs clears it when it finishes, and the
     * catch below clears it if starting the thread throws.
     */
    private void startExport(boolean background) {
        if (importExportRunning.get()) {
            return;
        }
        importExportRunning.set(true);

        if (background) {
            try {
                Thread thread = new Thread() {

                    @Override
                    public final void run() {
                        exportPrefs();
                    }
                };
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();

            } catch (Exception e) {
                importExportRunning.set(false);
            }
        } else {
            exportPrefs();
        }
    }

    /**
     * Pages through all stored preferences until NoNextPageException, writes each one as a pref
     * node holding NAME and VALUE, then saves prefs-impex.xml. A failure on one entry skips only
     * that entry, and any other failure skips the save.
     */
    private void exportPrefs() {
        String oldname = Thread.currentThread().getName();
        // The thread is renamed even when the export runs in the foreground, so the caller's
        // thread carries this name until the finally block restores it.
        Thread.currentThread().setName("B.EXPORTPREFS");

        try {
            XMLObject xmlObject = new XMLObject();

            IPagedResult result = service.getPersistenceService().getPreferencesService().getPreferences();

            while (true) {
                try {
                    // Each page is cast to a list of maps; a page of another shape ends the export
                    // through the outer catch, without saving.
                    List<Map<String, String>> mes = (List<Map<String, String>>) result.next();

                    for (Map<String, String> me : mes) {
                        try {
                            Node node = xmlObject.createNode("", "pref");
                            xmlObject.addValue(node.getPath(), IPreferences.NAME, me.get(IPreferences.NAME));
                            xmlObject.addValue(node.getPath(), IPreferences.VALUE, me.get(IPreferences.VALUE));
                        } catch (Exception e) {
                        }
                    }

                } catch (NoNextPageException e) {
                    break;
                }
            }

            xmlObject.save(getPrefsFile());

        } catch (Exception e) {

        } finally {
            // Clears the flag and restores the old thread name whether or not the save succeeded.
            importExportRunning.set(false);
            Thread.currentThread().setName(oldname);
        }
    }

    /**
     * Returns at once if an export or import is marked as running. Otherwise, on a
     * minimum-priority thread, it reads each pref node, takes the first NAME and VALUE, and passes
     * them through setPref, so the same length limits apply.
     */
    private void importPrefs() {
        if (importExportRunning.get()) {
            return;
        }
        importExportRunning.set(true);

        try {
            Thread thread = new Thread() {

                @Override
                public final void run() {
                    try {
                        XMLObject xmlObject = new XMLObject(getPrefsFile());

                        List<Node> prefNodes = xmlObject.getNodes("//pref");

                        for (Node node : prefNodes) {
                            try {
                                String key = (String) xmlObject.getValues(node.getPath(), IPreferences.NAME).iterator().next();
                                String value = (String) xmlObject.getValues(node.getPath(), IPreferences.VALUE).iterator().next();

                                setPref(key, value);

                                // Gives other threads a turn between entries; yield is static, so
                                // this is the same as Thread.yield().
                                Thread.currentThread().yield();

                            } catch (Exception e) {
                            }
                        }

                    } catch (Exception e) {
                    } finally {
                        // The file is deleted even if reading it failed, so a bad file is not read
                        // again; the flag is cleared after the delete.
                        try {
                            FileService.deleteFile(getPrefsFile());
                        } catch (Exception ex) {
                        }
                        importExportRunning.set(false);
                    }
                }
            };

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

        } catch (Exception e) {
            // The thread could not be created or started, so no finally block will clear the flag.
            importExportRunning.set(false);
        }
    }

    /**
     * Export and import share this path, so both use the same file in the config directory.
     */
    private static File getPrefsFile() {
        return new File(DownloadService.getConfDir(), "prefs-impex.xml");
    }
}
