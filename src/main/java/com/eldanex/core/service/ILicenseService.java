package com.eldanex.core.service;

/**
 * The licences the server granted at login. Names are ILicense.APPS_LICENSE and
 * ILicense.FEATURES_LICENSE_* constants.
 */
public interface ILicenseService {

    /**
     * Takes the licences of the server's login reply (its /licenses/license entries).
     */
    public void setLicenses(String responseXml) throws Exception;

    public boolean hasAppLicense(String appName);

    public boolean hasLicense(String licenseName);

    public boolean hasFeature(String featureName);

    public boolean getFeatureAllowedBoolean(String featureName);

    public int getFeatureAllowedInteger(String featureName);

    public boolean isAnyLicensePaid();

    public boolean checkCanSend(long bytes);

    public long getLicenseRemainingData();

    public void updateConsumed(long bytes);

    public void trackLicenseExceeded(long totalBytes, long totalFiles, int count);

    public void logNoLicenseError(String appName);

    public String getLicenseDisplayHTML();

    public String getLicenseOverMessage();

    public String getLicensesAsXML();
}
