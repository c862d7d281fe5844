/*
 * Defines message-related constants: field key names from MessageField, byte codes for delivery,
 * direction, attachment and read state, and message type strings from MessageType. Most keys are
 * an enum's name(), so each key's text equals its constant's identifier. The type strings come
 * from getValue() and hold whatever MessageType defines.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.MessageConstants;

public interface IMessage extends MessageConstants
{
	/**
	 * CREATED, MODIFIED, STATUS-style keys and COUNT repeat names from IFile and IEldanex. A class
	 * implementing several of these interfaces must qualify them.
	 */
	public String	STATUS_DELIVERY					= MessageField.STATUS_DELIVERY.name();

	/**
	 * Delivery states stored under STATUS_DELIVERY run from 0 to 3 in the order declared.
	 */
	public byte		STATUS_DELIVERY_PENDING			= 0;

	public byte		STATUS_DELIVERY_PENDING_FCM_SENT= 1;

	public byte		STATUS_DELIVERY_DELIVERED		= 2;

	public byte		STATUS_DELIVERY_FAILED			= 3;

	public String	MESGID							= MessageField.MESGID.name();

	public String	QUEUE							= MessageField.QUEUE.name();

	public String	FLOW							= MessageField.FLOW.name();

	/**
	 * Direction values for the FLOW key: 0 for in and 1 for out.
	 */
	public byte		FLOW_IN							= 0;

	public byte		FLOW_OUT						= 1;

	/**
	 * CREATED and MODIFIED hold "CREATED" and "MODIFIED", the same text as IFile.CREATED,
	 * IErrors.CREATED, IFile.MODIFIED and IEldanex.MODIFIED.
	 */
	public String	CREATED							= MessageField.CREATED.name();

	public String	MODIFIED						= MessageField.MODIFIED.name();

	public String	HASFILES						= MessageField.HASFILES.name();

	/**
	 * Byte flags for the HASFILES key. STATUS_READ below uses the same 0 for false and 1 for true.
	 */
	public byte		HASFILES_FALSE					= 0;

	public byte		HASFILES_TRUE					= 1;

	public String	STATUS_READ						= MessageField.STATUS_READ.name();

	public byte		STATUS_READ_FALSE				= 0;

	public byte		STATUS_READ_TRUE				= 1;

	public String	DESCRIPTION						= MessageField.DESCRIPTION.name();

	public String	FCMSENT							= MessageField.FCMSENT.name();

	public String	FCMPAYLOAD						= MessageField.FCMPAYLOAD.name();

	/**
	 * COUNT holds "COUNT", equal as text to IFile.COUNT.
	 */
	public String	COUNT							= MessageField.COUNT.name();

	public String	MESGCOUNTTOTAL					= MessageField.MESGCOUNTTOTAL.name();

	/**
	 * Unlike the other keys, LONGPOLL and LONGPOLLVAL hold "LP" and "LPV", the names of shorter
	 * MessageField constants.
	 */
	public String	LONGPOLL						= MessageField.LP.name();

	public String	LONGPOLLVAL						= MessageField.LPV.name();

	public String	TOPIC							= MessageField.TOPIC.name();

	public String	CONTENT							= MessageField.CONTENT.name();

	public String	FILES							= MessageField.FILES.name();

	public String	IMAGE							= MessageField.IMAGE.name();

	public String	EMBEDDEDIMAGES					= MessageField.EMBEDDEDIMAGES.name();

	public String	ISGROUPCHAT						= MessageField.ISGROUPCHAT.name();

	public String	MEMBERS							= MessageField.MEMBERS.name();

	/**
	 * One declaration defines every message type constant, separated by commas. Each value is
	 * MessageType.getValue(), not name(), so a type string can differ from its constant's
	 * identifier.
	 */
	public String
			MSG_SEND_UPDATES						= MessageType.MSG_SEND_UPDATES.getValue(),

			MSG_UPDATES_SENT						= MessageType.MSG_UPDATES_SENT.getValue(),

			MSG_SENDFILE							= MessageType.MSG_SENDFILE.getValue(),

			MSG_FILERCVD_ACK						= MessageType.MSG_FILERCVD_ACK.getValue(),

			MSG_SENDERFILEREMOVED					= MessageType.MSG_SENDERFILEREMOVED.getValue(),

			MSG_SENDERSPACEREMOVED					= MessageType.MSG_SENDERSPACEREMOVED.getValue(),

			MSG_COMPLETEDMSGS						= MessageType.MSG_COMPLETEDMSGS.getValue(),

			MSG_CHAT								= MessageType.MSG_CHAT.getValue(),

			MSG_CHAT_READ							= MessageType.MSG_CHAT_READ.getValue(),

			MSG_PING								= MessageType.MSG_PING.getValue(),

			MSG_PONG								= MessageType.MSG_PONG.getValue(),

			MSG_PROXY_REQ_PING						= MessageType.MSG_PROXY_REQ_PING.getValue(),

			MSG_PROXY_RCV_FILE						= MessageType.MSG_PROXY_RCV_FILE.getValue(),

			MSG_PROXY_FILERCVD						= MessageType.MSG_PROXY_FILERCVD.getValue(),

			MSG_PROXY_SEND_SPACE					= MessageType.MSG_PROXY_SEND_SPACE.getValue(),

			MSG_PROXY_SPACE_SENT					= MessageType.MSG_PROXY_SPACE_SENT.getValue(),

			MSG_DOAUTH								= MessageType.MSG_DOAUTH.getValue(),

			MSG_RESTART								= MessageType.MSG_RESTART.getValue(),

			MSG_CONTACT_LOGOUT						= MessageType.MSG_CONTACT_LOGOUT.getValue(),

			MSG_NOMESSAGE							= MessageType.MSG_NOMESSAGE.getValue(),

			MSG_XFERABORTED							= MessageType.MSG_XFERABORTED.getValue(),

			MSG_SPACE								= MessageType.MSG_SPACE.getValue(),

			MSG_ACCOUNTDEACTIVATED					= MessageType.MSG_ACCOUNTDEACTIVATED.getValue(),

			MSG_FORCELOGOUT							= MessageType.MSG_FORCELOGOUT.getValue(),

			MSG_VERSIONMISMATCH						= MessageType.MSG_VERSIONMISMATCH.getValue(),

			MSG_PROXY_SEND_COMMENTS					= MessageType.MSG_PROXY_SEND_COMMENTS.getValue(),

			MSG_PROXY_COMMENTS_SENT					= MessageType.MSG_PROXY_COMMENTS_SENT.getValue(),

			MSG_PROXY_ADD_COMMENT					= MessageType.MSG_PROXY_ADD_COMMENT.getValue(),

			MSG_PROXY_SEND_FILEUPLOADSPACE			= MessageType.MSG_PROXY_SEND_FILEUPLOADSPACE.getValue(),

			MSG_PROXY_FILEUPLOADSPACE_SENT			= MessageType.MSG_PROXY_FILEUPLOADSPACE_SENT.getValue(),

			MSG_SYNCFILEREMOVED						= MessageType.MSG_SYNCFILEREMOVED.getValue(),

			MSG_SYNCFILEREMOVED_ACK					= MessageType.MSG_SYNCFILEREMOVED_ACK.getValue(),

			MSG_REMOVEPCFILE						= MessageType.MSG_REMOVEPCFILE.getValue(),

			MSG_REMOVEMEMBER						= MessageType.MSG_REMOVEMEMBER.getValue(),

			MSG_SENDSPACE							= MessageType.MSG_SENDSPACE.getValue(),

			MSG_REMOVECONTACT						= MessageType.MSG_REMOVECONTACT.getValue(),

			MSG_LEAVECHAT							= MessageType.MSG_LEAVECHAT.getValue(),
			
			MSG_NOTIFICATION						= MessageType.MSG_NOTIFICATION.getValue();

}
