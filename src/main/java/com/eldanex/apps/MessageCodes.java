/*
 * Adds two diagnostics message code strings to the IMessage constants.
 */
package com.eldanex.apps;

import com.eldanex.base.service.IMessage;

public interface MessageCodes extends IMessage {
	public static final String DIAGNOSTICS_START = "1001";
	public static final String DIAGNOSTICS_END = "1002";
}
