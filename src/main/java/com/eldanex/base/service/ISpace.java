package com.eldanex.base.service;

import com.eldanex.base.file.SpaceConstants;

/**
 * Space keys. Each key is taken from a SpaceConstants constant, as IFile stands on FileConstants.
 */
public interface ISpace extends SpaceConstants
{
	public static final String	SPACEID	= SpaceField.SPACEID.name();

	public static final String	PARENTSPACEID	= SpaceField.PARENTSPACEID.name();

	public static final String	SUBJECT	= SpaceField.SUBJECT.name();

	public static final String	DESCRIPTION	= SpaceField.DESCRIPTION.name();

	public static final String	OWNER	= SpaceField.OWNER.name();

	public static final String	CREATED	= SpaceField.CREATED.name();

	public static final String	MODIFIED	= SpaceField.MODIFIED.name();

	public static final String	TYPE	= SpaceField.TYPE.name();

	public static final String	STATUS	= SpaceField.STATUS.name();

	public static final byte	SPACE_TYPE_RECEIVED	= SpaceType.SPACE_TYPE_RECEIVED.getValue();

	public static final byte	SPACE_TYPE_SENT	= SpaceType.SPACE_TYPE_SENT.getValue();

	public static final byte	SPACE_TYPE_GROUP	= SpaceType.SPACE_TYPE_GROUP.getValue();

	public static final byte	SPACE_TYPE_FILEUPLOAD	= SpaceType.SPACE_TYPE_FILEUPLOAD.getValue();

	public static final byte	SPACE_TYPE_SYNC	= SpaceType.SPACE_TYPE_SYNC.getValue();

	public static final byte	SPACE_TYPE_STREAM	= SpaceType.SPACE_TYPE_STREAM.getValue();

	public static final byte	SPACE_TYPE_COMMENT	= SpaceType.SPACE_TYPE_COMMENT.getValue();

	public static final byte	SPACE_TYPE_PRIVATECLOUD	= SpaceType.SPACE_TYPE_PRIVATECLOUD.getValue();

	public static final byte	SPACE_TYPE_CONVERSATION	= SpaceType.SPACE_TYPE_CONVERSATION.getValue();

	public static final byte	SPACE_TYPE_SHARE	= SpaceType.SPACE_TYPE_SHARE.getValue();

	public static final String	SPACE_STATE_SENDERDELETED	= SpaceState.SPACE_STATE_SENDERDELETED.getLabel();

	public static final String	SPACE_STATE_RECEIVERDELETED	= SpaceState.SPACE_STATE_RECEIVERDELETED.getLabel();

	public static final String	SPACE_STATE_MISSING_FILES	= SpaceState.SPACE_STATE_MISSING_FILES.getLabel();

	public static final String	SPACE_OPTION_SYNC_SOURCEFOLDER	= SyncOption.SOURCEFOLDER.name();

	public static final String	SPACE_OPTION_SYNC_DESTINATIONFOLDER	= SyncOption.DESTINATIONFOLDER.name();

	public static final String	SPACE_OPTION_SYNC_EXCLUDE	= SyncOption.EXCLUDE.name();

	public static final String	SPACE_OPTION_SYNC_INCLUDE	= SyncOption.INCLUDE.name();

	public static final String	SPACE_OPTION_SYNC_SYNCDELETES	= SyncOption.SYNCDELETES.name();

	public static final String	SPACE_OPTION_SYNC_SYNCTWOWAY	= SyncOption.SYNCTWOWAY.name();

	public static final String	SPACE_OPTION_SYNC_MANUAL	= SyncOption.MANUAL.name();

	public static final String	SPACE_OPTION_SYNC_FILEAGE	= SyncOption.FILEAGE.name();

	public static final String	SPACE_OPTION_SYNC_POLLTIME	= SyncOption.POLLTIME.name();

	public static final String	SPACE_OPTION_SYNC_OPTIONS	= SyncOption.OPTIONS.name();

	public static final String	SPACE_OPTION_SYNC_DEVICES	= SyncOption.DEVICES.name();

	public static final String	SPACE_OPTION_SYNC_DEVICE	= SyncOption.DEVICE.name();

	public static final String	SPACE_OPTION_SYNC_DELETE_AFTER_SENT	= SyncOption.DELETE_AFTER_SENT.name();

	public static final String	SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE	= SyncOption.BACKUP_BEFORE_DELETE.name();

	public static final String	SPACE_OPTION_SYNC_BACKUP_LOCATION	= SyncOption.BACKUP_LOCATION.name();

	public static final String	SPACE_OPTION_CHANNEL	= SyncOption.CHANNEL.name();

	public static final String	SPACE_OPTION_WEBDROP_ALLOW	= WebDropOption.OPT_WEBDROP_ALLOW.name();

	public static final String	SPACE_OPTION_WEBDROP_LIMITSIZE	= WebDropOption.OPT_WEBDROP_LIMITSIZE.name();

	public static final String	SPACE_OPTION_WEBDROP_PASSWORD	= WebDropOption.OPT_WEBDROP_PASSWORD.name();

	public static final String	SPACE_OPTION_WEBDROP_EMAILSHOW	= WebDropOption.OPT_WEBDROP_EMAILSHOW.name();

	public static final String	SPACE_OPTION_WEBDROP_COMMENTSHOW	= WebDropOption.OPT_WEBDROP_COMMENTSHOW.name();

	public static final String	SPACE_OPTION_WEBDROP_COMBINEUPLOADS	= WebDropOption.OPT_WEBDROP_COMBINEUPLOADS.name();

	public static final String	SPACE_OPTION_WEBPICKUP_ALLOW	= WebPickupOption.OPT_ALLOWWEBAPP.name();

	public static final String	SPACE_OPTION_WEBPICKUP_SKINNY	= WebPickupOption.OPT_WEBPICKUP_SKINNY.name();

	public static final String	SPACE_OPTION_WEBPICKUP_VIEWED	= WebPickupOption.OPT_WEBPICKUP_VIEWED.name();

	public static final String	SPACE_OPTION_WEBPICKUP_PASSWORD	= WebPickupOption.OPT_PASSWORD.name();

	public static final String	SPACE_OPTION_EMAILCOPYSELF	= SpaceOption.OPT_EMAILCOPYSELF.name();

	public static final String	SPACE_OPTION_PRIVATECONVERSATION	= SpaceOption.SPACE_OPT_PRIVATECONVERSATION.name();

	public static final String	SPACE_OPTION_SECURE	= SpaceOption.OPT_SECURE.name();

	public static final String	SPACE_OPTION_PRESERVE_TIMESTAMP	= SpaceOption.PRESERVE_TIMESTAMP.name();

	public static final String	SPACE_OPTION_EMAILNEWMESSAGE	= SpaceOption.SPACE_OPTION_EMAILNEWMESSAGE.name();

	public static final String	SPACE_OPTION_ENABLED	= SpaceField.ENABLED.name();
}
