/*
 * Constants shared by the share views: page sizes, option keys, request attribute names, view and
 * sort types, action labels, and XML element names with ready-made start and end tags. The USAGE
 * enum names per-drive counters plus a last-modified entry. Util reads the page sizes and sort
 * types from here.
 */
package com.eldanex.drive.common.service;

import com.eldanex.base.service.ISpace;

public interface IShare {

	/**
	 * All three sizes are 10, so the mobile switch in getFilesAsXML yields the same page length
	 * either way.
	 */
	int SHARE_FILE_PG_SIZE = 10;
	int SHARE_FILE_MOBILE_PG_SIZE = 10;
	int SHARE_AUDIT_PG_SIZE = 10;

	String SHARE_USAGE_REPORTING_WORK = "SHARE_USAGE_REPORTING_WORK";

	/**
	 * This aliases the base space key, so both names address the same stored option.
	 */
	String SHARE_OPTION_FOLDER                  = ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER;
	
	String SHARE_OPTION_FILESIZELIMIT           = "SHARE_OPTION_FILESIZELIMIT";
	String SHARE_OPTION_PASSWORD        		= "SHARE_OPTION_PASSWORD";
	
	String SHARE_OPTION_ALLOW_GUEST  		    = "SHARE_OPTION_ALLOW_GUEST";
	String SHARE_OPTION_ALLOW_ADDFOLDER			= "SHARE_OPTION_ALLOW_ADDFOLDER";
	String SHARE_OPTION_ALLOW_DELETEFOLDER		= "SHARE_OPTION_ALLOW_DELETEFOLDER";
	String SHARE_OPTION_ALLOW_ADDFILE			= "SHARE_OPTION_ALLOW_ADDFILE";
	String SHARE_OPTION_ALLOW_DELETEFILE		= "SHARE_OPTION_ALLOW_DELETEFILE";
	
	/**
	 * The constant name and its value differ; the stored key is the value,
	 * SHARE_OPTION_ALLOW_VIEWTYPE.
	 */
	String SHARE_OPTION_VIEW_TYPE				= "SHARE_OPTION_ALLOW_VIEWTYPE";
	String USER_AGENT							= "USERAGENT";
	String SHARE_ACTION							= "ACTION";
	String ISGUEST                              = "ISGUEST";
	String GUEST                                = "Guest";
	String ISMOBILE                             = "ISMOBILE";

   
	String SHARE_VIEW_TYPE_TILES                = "TILES";
	String SHARE_VIEW_TYPE_ROWS                 = "ROWS";
	/**
	 * The value begins with FILES while the constant begins with FILE, so lookups must use the
	 * constant rather than retype the string.
	 */
	String FILE_VIEW_SORT_BY                    = "FILES_VIEW_SORT_BY";
	/**
	 * Util.getComparator matches these three values ignoring case.
	 */
	String FILE_VIEW_SORT_BY_DEFAULT            = "FILE_VIEW_SORT_BY_DEFAULT";
	String FILE_VIEW_SORT_BY_NAME               = "FILE_VIEW_SORT_BY_NAME";
	String FILE_VIEW_SORT_BY_LAST_MODIFIED      = "FILE_VIEW_SORT_BY_LAST_MODIFIED";
	String SHARE_ACTION_DOWNLOAD                = "SHARE_ACTION_DOWNLOAD";
	String SHARE_ACTION_GET_LINK                = "SHARE_ACTION_GET_LINK";
	String SHARE_ACTION_ADD                     = "SHARE_ACTION_ADD";
	String SHARE_ACTION_DELETE                  = "SHARE_ACTION_DELETE";
	String SHARE_ACTION_VIEW                    = "SHARE_ACTION_VIEW";  
	String SHARE_ACTION_COPY                    = "SHARE_ACTION_COPY";
	String SHARE_ACTION_MOVE                    = "SHARE_ACTION_MOVE";
	String SHARE_ACTION_SHARED                  = "SHARE_ACTION_SHARED";
	/**
	 * This value and GET_LINK below contain a space, unlike most values here.
	 */
	String SHARE_CHANGE_PERMISSIONS             = "CHANGE PERMISSIONS";

	String SHARE_ACTION_PG_NEXT                 = "NEXT";
	String SHARE_ACTION_PG_PREVIOUS             = "PREVIOUS";
	String ACTIONS                              = "ACTIONS";
	String SHARE                                = "SHARE";
    String CLEAR	 							= "CLEAR";

    String DOWNLOAD                             = "DOWNLOAD";
    String VIEW                                 = "VIEW";
    String PASTE                                = "PASTE";
    String MOVE                                 = "MOVE";
    String DELETE          	                    = "DELETE";
    String ACTIVITY          	                = "ACTIVITY";

    String GET_LINK          	                = "GET LINK";
    String REFRESH	                            ="REFRESH";

    /**
     * This matches the element name inside XMLTAG_PG_NO_START and XMLTAG_PG_NO_END.
     */
    String PAGE_NO								= "pageno";
    
    String AUDITS = "audits";
    String AUDIT = "audit";
    String MEMBERS = "members";
    String MEMBER = "member";
    /**
     * This is the element name that Util.getFilesAsXML writes literally, and the same tag as
     * XMLTAG_FILE_COUNT_START and XMLTAG_FILE_COUNT_END.
     */
    String FILE_COUNT = "filecount";
    String SHARE_PICKUP_URL = "sharepickupurl";
    
	/**
	 * Prebuilt tags that pair with AUDITS, AUDIT, MEMBERS, MEMBER, PAGE_NO and FILE_COUNT above.
	 */
	String XMLTAG_AUDITS_START = "<audits>";
	String XMLTAG_AUDITS_END = "</audits>";
	
	String XMLTAG_AUDIT_START = "<audit>";
	String XMLTAG_AUDIT_END = "</audit>";
	
	String XMLTAG_MEMBERS_START = "<members>";
	String XMLTAG_MEMBERS_END = "</members>";
	
	String XMLTAG_MEMBER_START = "<member>";
	String XMLTAG_MEMBER_END = "</member>";
	
	String XMLTAG_PG_NO_START = "<pageno>";
	String XMLTAG_PG_NO_END = "</pageno>";
	
	String XMLTAG_FILE_COUNT_START = "<filecount>";
	String XMLTAG_FILE_COUNT_END = "</filecount>";
	
    String SHARE_WEB_URL = "https://drive.example";
    
    String NOTIFICATION_SERVICE_WORK = "NOTIFICATION_SERVICE_WORK";
    
    public enum USAGE {
    	DRIVE_CREATED_COUNT,
    	DRIVE_MEMBERS_INVITE_COUNT,
    	DRIVE_FILES_UPLOAD_COUNT,
    	DRIVE_FILES_DOWNLOAD_COUNT,
    	DRIVE_FILES_USE_COUNT,
    	DRIVE_SHARE_MESSAGE_CREATE_COUNT,
    	DRIVE_FILES_MOVED_COUNT,
    	DRIVE_LAST_MODIFIED,
	}
}
