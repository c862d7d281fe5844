/*
 * Holds the text keys for private-cloud server credentials, the device id, the pcfile name and the
 * guest option, which defaults to true.
 */
package com.eldanex.base.service;

public interface IPrivateCloud {
	
	static final String SERVER_USERID    = "SERVER_USERID";

	static final String SERVER_PASSWORD    = "SERVER_PASSWORD";
	
	static final String SERVER_DEVICEID    = "SERVER_DEVICEID";
	
	static final String PC_FILE    = "pcfile";
	
	static final String PC_OPTION_ALLOW_GUEST    = "PC_OPTION_ALLOW_GUEST";
	
	static final boolean PC_OPTION_ALLOW_GUEST_DEFAULT    = true;
}
