package com.eldanex.core.service;

/**
 * Typed preferences stored in the database.
 */
public interface IPreferencesService {

    public String getPref(String prop, String defaultValue);

    public boolean getBooleanPref(String prop, boolean defaultValue);

    public int getIntegerPref(String prop, int defaultValue);

    public long getLongPref(String prop, long defaultValue);

    public void setPref(String prop, String value);

    public void deleteAll();
}
