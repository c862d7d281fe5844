/*
 * Constants shared by the usage client: the message action code for posting usage, and the column
 * names of the usage table.
 */
package com.eldanex.usage.client;

public interface IUsage {

    static final String WEBACTION_UPDATEUSAGE =	"u";	

    static final String NAME = "NAME";
    static final String VALUE = "VALUE";
    
}
