package com.eldanex.base.service;

public interface ILicense
{
	/**
	 * These are property names. Renaming a constant changes its name() string.
	 */
	public enum PROPS
	{
		NAME, // account product name
		DESCRIPTION, // its description
		ISPAID,
		EXPIRESON,
		EXPIRESIN,
		BANDWIDTHRESETDATE,
		ALLOWEDBANDWIDTH,
		CONSUMEDBANDWIDTH,
		LICTYPE,
		AMOUNT, // amount paid for this license
		REFERRALFREEMB,
		REFERER,
		MB,
		REFERRALCOMMISION,
		COMMISSION,
		MAXUNITS,
		USEDUNITS,
		PROMOCODE,
		LICENSE_NAME,
		STORE,
		CATEGORY,
		APPLICATION;
	}

	/**
	 * valueOf is case-sensitive, so Flexi and Referral resolve only in that exact mixed case, not
	 * as "FLEXI" or "REFERRAL".
	 */
	public enum LICENSETYPE
	{
		PAIDFLEXI, // paid flexi pack
		PAIDMONTHLY, // paid monthly pack
		FREEPROMO, // free promo use during promotions
		FREEREFERRAL, // free referral pack
		FREEMONTHLY, // free monthly pack
		LANMONTHLY, // lan monthly package for on lan transfers
		FEATURES, // features package
		DATA,
		Flexi,
		Referral;
	}

	/**
	 * Each FEATURES_LICENSE_ enum below uses one of these entries as its prefix. Note the spelling
	 * differences: WebDAV_Count sits under Webdav, Transfer_ under Transfers.
	 */
	public enum APPS_LICENSE
	{
		Applications, //any apps
		Features_Unlimited, // all features of the app
		Data_Unlimited, // Unlimited Bandwidth
		PrivateCloud,
		Sync,
		Transfers,
		Devices,
		FileSharing,
		FileUpload,
		Contacts,
		Webdav,
		Drive,
		Chat,
		Streaming,
		Reports,
		LANEndPoint,
		Cloud;
	}
	
	/**
	 * Entries marked yes or no are on/off switches. The others carry a value such as a count.
	 */
	public enum FEATURES_LICENSE_PRIVATECLOUD
	{
		Features_PrivateCloud_Server, // yes or no
		PrivateCloud_Clients
	};

	public enum FEATURES_LICENSE_SYNC
	{
		Sync_Pattern, // include or exclude YES/NO
		Sync_RuleCount,
		Sync_RecipientCount,
		Sync_Destination,
		Sync_Age,
		Sync_XMLReport,
		Sync_TwoWay,
		Sync_RemoveDeletedFiles,
		Sync_ScriptJob,
		Sync_Schedule;
	}

	public enum FEATURES_LICENSE_TRANSFER
	{
		Transfer_Destination;

	}

	public enum FEATURES_LICENSE_DEVICES
	{
		Devices_Remote_Manage, // yes or no
		Devices_Count;
	}

	public enum FEATURES_LICENSE_FILESHARING
	{
		FileSharing_WebPickup_Password, // yes or no
		FileSharing_WebPickup_Integration, // yes or no
		FileSharing_Email_Notfn, // yes or no
		FileSharing_Groups_Count,
		FileSharing_Download_Structure, // yes or no
		FileSharing_Download_Version; // yes or no

	}

	public enum FEATURES_LICENSE_FILEUPLOAD
	{
		FileUpload_Password,
		FileUpload_WidgetCount,
		FileUpload_SetOver2GBLimit,
		FileUpload_ShowEmail,
		FileUpload_ShowComment,
		FileUpload_CombineUploads,
		FileUpload_EmbedCode; // yes or no

	}

	public enum FEATURES_LICENSE_CONTACTS
	{
		Contacts_Count;
	}

	public enum FEATURES_LICENSE_WEBDAV
	{
		WebDAV_Count; // allowed max number of mounts

	}

	public enum FEATURES_LICENSE_DRIVE
	{
		Drive_Options, // yes or no
		Drive_Count,
		Drive_Members_Count,
		Drive_Files_Count,
		Drive_SetDownloadLocation, // yes or no
		Drive_Password, // yes or no
		Drive_SetFileSizeLimit, // yes or no

		Drive_AddFolder, // yes or no
		Drive_DeleteFolder, // yes or no
		Drive_AddFile, // yes or no
		Drive_DeleteFile; // yes or no

	}

	public enum FEATURES_LICENSE_CHAT
	{
		Chat_Count;

	}

	public enum FEATURES_LICENSE_CLOUD
	{
		Cloud_Azure, // yes or no 
		Cloud_AWS, // yes or no
		Cloud_Google; // yes or no

	}

	public enum FEATURES_LICENSE_COMMON
	{
		Preserve_Timestamp;

	}

	public enum FEATURES_LICENSE_STREAMING
	{
		Streaming_Comments, // yes or no
		Streaming_Password, // yes or no
		Streaming_IPAddress,
		Streaming_Expiration,
		Streaming_PlayListCount;

	}

	/**
	 * Valueless entries rely on their constant name, so renaming one changes the category string.
	 */
	public enum CATEGORY
	{
		PKG, APPS, // the application package
		FILEUPLOAD, // pack related specifically to file upload
		SYNC, // pack related specifically to sync
		FILESHARING,
		PC, // client 
		DATA, // monthly bandwidth package
		FSSC, // file system short cut
		STREAMING, // streaming package
		SHARE; // when a shared license is purchased then a single unique code is generated 
		// and multiple activations [activation count] can be done using that single pack

	}

}
