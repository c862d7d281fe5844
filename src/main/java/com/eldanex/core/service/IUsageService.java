package com.eldanex.core.service;

/**
 * Usage counters of this device.
 */
public interface IUsageService {

    public void setUsage(String key, Object usage);

    public void addUsage(String key, Object usage);

    public void averageUsage(String key, Object usage);

    public String getUsageXML();

    public double getUsage(String usage);
}
