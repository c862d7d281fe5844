/*
 * Static facade over PropertiesBase that adds default-value getters for strings, booleans and
 * integers; every other method passes straight through to PropertiesBase.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.PropertiesBase;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class EldanexProperties extends PropertiesBase {

    static public String getProperty(String key, String defaultValue) {
        // Only a missing (null) value yields the default.
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    static public boolean getBooleanProperty(String key, boolean defaultValue) {
        try {
            String value = getProperty(key);
            // Boolean.parseBoolean is true only for "true" in any letter case, so a present value
            // such as "yes" or "1" gives false, not the default.
            return value == null ? defaultValue : Boolean.parseBoolean(getProperty(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static public int getIntegerProperty(String key, int defaultValue) {
        try {
            // A missing key makes parseInt receive null and throw, as does text such as "12a", so
            // both return the default.
            return Integer.parseInt(getProperty(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static public String getProperty(String key) {
        return PropertiesBase.getProperty(key);
    }

    static public void setProperty(String key, String value) {
        PropertiesBase.setProperty(key, value);
    }

    static public void load() {
        PropertiesBase.loadFromFile();
    }

    static public void save() {
        PropertiesBase.save();
    }

    static public void loadFromArgs(Map<String, String> args) throws Exception {
        PropertiesBase.loadFromArgs(args);
    }

    static public void loadFromArgs(String args[]) throws Exception {
        PropertiesBase.loadFromArgs(args);
    }

    static public String propertiesToString() {
        return PropertiesBase.propertiesToString();
    }

    static public Properties getProperties() {
        return PropertiesBase.getProperties();
    }

    static public void setLoginExtraProperty(String key, String value) {
        PropertiesBase.setLoginExtraProperty(key, value);
    }

    static public Properties getLoginExtraProperties() {
        return PropertiesBase.getLoginExtraProperties();
    }

    static public void delete() {
        PropertiesBase.delete();
    }

    static public File getFile() {
        return PropertiesBase.getFile();
    }

    static public boolean isInited() {
        return PropertiesBase.isInited();
    }
}
