/*
 * Lists error codes and three key names, "CREATED", "CODE" and "DETAILS", for recording an error.
 */
package com.eldanex.base.service;

public interface IErrors
{
	public enum CODE
	{
		/**
		 * The trailing numbers match each constant's ordinal(), so inserting or reordering entries
		 * shifts every later number.
		 */
		NO_ERROR, // 0
		UNKNOWN_ERROR, // 1
		ELDANEX_SERVER_NOT_ACCESSIBLE, // 2
		PC_FILE_NOT_FOUND, // PC 3
		PC_FILE_INVALID, // 4
		PC_SERVER_NOT_ACCESSIBLE, // 5
		NOT_ENOUGH_DISK_SPACE, // 6
		DIRECTORY_NOT_FOUND, // 7
		FILE_NOT_FOUND, // 8
		NO_WRITE_PERMISSION, // 9
		FILE_CANNOT_BE_WRITTEN, // 10
		FAILED_TO_AUTHENTICATE, // 11
		UNKNOWN_AUTHENTICATION_ERROR, // 12
		FILE_RECEIVE_ABANDONED, // 13
		TRANSFER_INTERRUPTED, // 14
		SEND_FAILED, // 15
		RECEIVE_FAILED, // 16
		EXTERNAL_IP_NOT_FOUND, // 17
		INTERNAL_IP_NOT_FOUND, // 18
		CONNECTION_SEND_ERROR, // 19
		CONNECTION_RECEIVE_ERROR, // 20
		TRANSFER_INTERRUPTED_INCOMPLETE, // 21
		TRANSFER_INTERRUPTED_EXCESS // 22
	}

	public String CREATED	= "CREATED";

	/**
	 * The key string is "CODE", which differs from the constant's name.
	 */
	public String ERRORCODE	= "CODE";

	public String DETAILS	= "DETAILS";

}
