/*
 * Defines the string codes that identify each share, space and drive message; senders pass one as
 * the message type and receivers dispatch on it. Most operations pair a request code with a reply
 * code, but some requests, such as folder creation, deletions and adding messages, have no reply
 * code here.
 */
package com.eldanex.drive.common.protocols;

public interface IMessage extends com.eldanex.base.service.IMessage {
	
	/**
	 * Fields of an interface are implicitly static and final, so this flag is a fixed constant
	 * true and cannot be switched at runtime.
	 */
	public static boolean debug=true;

	/**
	 * From 5001 to 5034 most codes come in pairs, an odd request and the even reply one higher,
	 * for example 5019 and 5020; 5009 to 5012 stand alone.
	 */
	public static final String MSG_SHARE_SPACES_REQUEST 		   = "5001";
	public static final String MSG_SHARE_SPACES_REPLY       	   = "5002";

	public static final String MSG_SHARE_SPACE_REQUEST 		       = "5003";
	public static final String MSG_SHARE_SPACE_REPLY      		   = "5004";

	public static final String MSG_SHARE_FOLDERS_REQUEST           = "5005";
	public static final String MSG_SHARE_FOLDERS_REPLY       	   = "5006";
	
	public static final String MSG_SHARE_FILES_REQUEST 			   = "5007";
	public static final String MSG_SHARE_FILES_REPLY       		   = "5008";
	
	public static final String MSG_SHARE_CREATEFOLDER			   = "5009";
	
	public static final String MSG_SHARE_NOTALLOWED				   = "5010";
	
	public static final String MSG_SHARE_DELETEFILE				   = "5011";
	public static final String MSG_SHARE_DELETEFOLDER			   = "5012";

	public static final String MSG_SHARE_SEARCH_REQUEST			   = "5013";	
	public static final String MSG_SHARE_SEARCH_REPLY			   = "5014";

	public static final String MSG_SHARE_AUDIT_REQUEST			   = "5015";	
	public static final String MSG_SHARE_AUDIT_REPLY			   = "5016";	
	
	public static final String MSG_SHARE_AUDIT_ADDFILE_REQUEST	   = "5017";
	public static final String MSG_SHARE_AUDIT_ADDFILE_REPLY	   = "5018";
	
	public static final String MSG_SPACE_MEMBERS_REQUEST 		   = "5019";
	public static final String MSG_SPACE_MEMBERS_REPLY        	   = "5020";

	public static final String MSG_SPACE_ADD_MEMBER_REQUEST 	   = "5021";
	public static final String MSG_SPACE_ADD_MEMBER_REPLY 		   = "5022";

	public static final String MSG_SPACE_REMOVE_MEMBER_REQUEST 	   = "5023";
	public static final String MSG_SPACE_REMOVE_MEMBER_REPLY 	   = "5024";

	public static final String MSG_SPACE_OPTIONS_UPDATE_REQUEST    = "5025";
	public static final String MSG_SPACE_OPTIONS_UPDATE_REPLY 	   = "5026";

	public static final String MSG_SHARE_SYNC_FILES_REQUEST  	   = "5027";
	public static final String MSG_SHARE_SYNC_FILES_REPLY  		   = "5028";

	public static final String MSG_SHARE_ADD_DRIVE_REQUEST  	   = "5029";	
	public static final String MSG_SHARE_ADD_DRIVE_REPLY  		   = "5030";	

	public static final String MSG_SHARE_DELETE_DRIVE_REQUEST  	   = "5031";	
	public static final String MSG_SHARE_DELETE_DRIVE_REPLY  	   = "5032";	

	public static final String MSG_SHARE_MOVE_FILES_REQUEST        = "5033";
	public static final String MSG_SHARE_MOVE_FILES_REPLY   	   = "5034";
	
	/**
	 * Numbering jumps from 5034 to 5040, and these two requests have no reply codes.
	 */
	public static final String MSG_SHARE_MESSAGE_ADD_REQUEST       = "5040";
	public static final String MSG_SHARE_MESSAGE_DELETE_REQUEST    = "5041";
		
	public static final String MSG_SHARE_MESSAGES_GET_REQUEST      = "5050";
	public static final String MSG_SHARE_MESSAGES_GET_REPLY  	   = "5051";
	
	public static final String MSG_SHARE_MESSAGE_FILES_GET_REQUEST = "5052";
	public static final String MSG_SHARE_MESSAGE_FILES_GET_REPLY   = "5053";
	
	/**
	 * This reply is 5056, not 5055, so the pair differs by two; deriving a reply by adding one to
	 * the request would give the wrong code here.
	 */
	public static final String MSG_SHARE_MESSAGE_DISK_FILES_GET_REQUEST = "5054";
	public static final String MSG_SHARE_MESSAGE_DISK_FILES_GET_REPLY   = "5056";

	public static final String MSG_SHARE_DRIVE_OPTIONS_GET_REQUEST = "5057";
	public static final String MSG_SHARE_DRIVE_OPTIONS_GET_REPLY   = "5058";
	
	public static final String MSG_SHARE_DRIVE_PERMISSIONS_GET_REQUEST = "5059";
	public static final String MSG_SHARE_DRIVE_PERMISSIONS_GET_REPLY   = "5060";
	
	/**
	 * The permission add and set requests, 5061 and 5062, and the preference set request, 5065,
	 * have no reply codes.
	 */
	public static final String MSG_SHARE_DRIVE_PERMISSIONS_ADD_REQUEST = "5061";
	
	public static final String MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST = "5062";
	
	public static final String MSG_SHARE_DRIVE_PERMISSION_GET_REQUEST = "5063";
	public static final String MSG_SHARE_DRIVE_PERMISSION_GET_REPLY   = "5064";
	
	public static final String MSG_SHARE_PREFERENCE_SET_REQUEST = "5065";
	
	public static final String MSG_SHARE_PREFERENCES_GET_REQUEST = "5066";
	public static final String MSG_SHARE_PREFERENCES_GET_REPLY = "5067";

}
