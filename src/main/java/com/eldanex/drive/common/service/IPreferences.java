/*
 * Adds notification event keys, preference XML element names and a high-quality thumbnail size to
 * the base preference constants.
 */
package com.eldanex.drive.common.service;

/**
 * Drive specific preference constants.
 */
public interface IPreferences extends com.eldanex.base.service.IPreferences {

	public static final String NOTIFY_ADD_FILE = "NOTIFY_ADD_FILE";
	public static final String NOTIFY_DELETE_FILE = "NOTIFY_DELETE_FILE";
	public static final String NOTIFY_MODIFIY_FILE = "NOTIFY_MODIFY_FILE";

	public static final String PREFERENCE = "preference";
	public static final String PREFERENCES = "preferences";
	public static final String VALUE = "value";
	
	/**
	 * 320 by 240, the same numbers Util passes as literals when it creates thumbnails.
	 */
	public static final int THUMBNAIL_HEIGHT_HQ = 240;
	public static final int THUMBNAIL_WIDTH_HQ = 320;
}
