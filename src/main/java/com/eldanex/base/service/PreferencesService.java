/*
 * Static facade over one SettingsStore, obtained from PreferencesFactory when the class loads and
 * shared by all reads and writes. The typed getters pass the default to the store as a string and
 * parse what comes back. They return the default whenever parsing or the store throws.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.PreferencesFactory;
import com.eldanex.base.file.SettingsStore;

import java.util.Map;

public class PreferencesService {
    private static SettingsStore impl = PreferencesFactory.getSettingsStore();


    public static void setPref(String key, String value){
        impl.setSetting(key,value);
    }

    public static void save(){
        impl.save();
    }

    public static Map<String,String> getPrefs(){
        return impl.getAll();
    }

    public static String getPref(String key, String defaultVal){
        return impl.getSetting(key,defaultVal);
    }

    public static boolean getBooleanPref(String key, boolean defaultVal){
        try {
            return Boolean.parseBoolean(impl.getSetting(key, Boolean.toString(defaultVal)));
        }catch (Exception ex){
            return defaultVal;
        }
    }

    public static int getIntegerPref(String key, int defaultVal){
        try {
            return Integer.parseInt(impl.getSetting(key, Integer.toString(defaultVal)));
        }catch (Exception ex){
            return defaultVal;
        }
    }


    public static long getLongPref(String key, long defaultVal){
        try {
            return Long.parseLong(impl.getSetting(key, Long.toString(defaultVal)));
        }catch (Exception ex){
            return defaultVal;
        }
    }

    public static byte getBytePref(String key, byte defaultVal){
        try {
            // The default is turned into text as an int. A stored value outside -128 to 127, such
            // as 200, fails Byte.parseByte and yields the default.
            return Byte.parseByte(impl.getSetting(key, Integer.toString(defaultVal)));
        }catch (Exception ex){
            return defaultVal;
        }
    }

    public static void reset(){
        // Reloads the shared store by calling its load.
        impl.load();
    }

}
