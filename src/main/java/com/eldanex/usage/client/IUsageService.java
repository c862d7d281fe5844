/*
 * Contract for recording named usage values, rendering the stored values as XML, and posting that
 * XML as a message.
 */
package com.eldanex.usage.client;

public interface IUsageService {
    
    void setUsage(String listenerName, Object listenerObj);
    void addUsage(String listenerName, Object listenerObj);
    void averageUsage(String listenerName, Object listenerObj);
    String getUsageXML();
    void submit();
    
}
