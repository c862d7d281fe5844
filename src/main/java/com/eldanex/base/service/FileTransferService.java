/*
 * Builds transfer identifiers by joining the same six strings in one fixed order.
 */
package com.eldanex.base.service;

import java.util.UUID;

public class FileTransferService
{
	public static String createXferKEY( String from, String fromDeviceID, String to, String toDeviceID,
			String spaceid, String fileid )
	{
		// No separator is added, so from "ab" with fromDeviceID "c" gives the same key as from "a"
		// with "bc".
		return from + fromDeviceID + to + toDeviceID + spaceid + fileid;
	}

	public static String createTXNID( String from, String fromDeviceID, String to, String toDeviceID,
			String spaceid, String fileid )
	{
		// nameUUIDFromBytes is deterministic, so the same six inputs give the same id on every
		// call.
		return UUID.nameUUIDFromBytes( (from + fromDeviceID + to + toDeviceID + spaceid + fileid)
				.getBytes() ).toString();
	}

}
