package com.eldanex.base.service;

/**
 * User and device keys. Each value is its own name; the keys serve as DB column names, XML tags
 * and header keys.
 */
public interface IUser
{
	public static final String	USERID	= "USERID";

	public static final String	DEVICEID	= "DEVICEID";

	public static final String	FROM	= "FROM";

	public static final String	DEVICEIDFROM	= "DEVICEIDFROM";

	public static final String	TO	= "TO";

	public static final String	DEVICEIDTO	= "DEVICEIDTO";

	public static final String	TXNID	= "TXNID";

	public static final String	OFFSET	= "OFFSET";

	public static final String	WD	= "WD";

	public static final String	WP	= "WP";

	public static final String	CLIENT	= "CLIENT";

	public static final String	TOCLIENT	= "TOCLIENT";

	public static final String	DEVICETYPE	= "DEVICETYPE";

	public static final String	ACCOUNTID	= "ACCOUNTID";

	public static final String	PASSWORD	= "PASSWORD";

	public static final String	EMAIL	= "EMAIL";

	public static final String	FNAME	= "FNAME";

	public static final String	LNAME	= "LNAME";

	public static final String	LOCATION	= "LOCATION";

	public static final String	SYS_UNAME	= "SYS_UNAME";

	public static final String	SYS_OS_NAME	= "SYS_OS_NAME";

	public static final String	SYS_OS_VER	= "SYS_OS_VER";

	public static final String	REMQ	= "REMQ";

	public static final String	REMA	= "REMA";

	public static final String	REME	= "REME";

	public static final String	PROFILEPIC	= "PROFILEPIC";

	public static final String	CONTAINSPROFILEPIC	= "CONTAINSPROFILEPIC";

	public static final String	CREATED	= "CREATED";

	public static final String	ENCRYPTED	= "ENCRYPTED";

	public static final String	TIMETAKEN	= "TIMETAKEN";

	public static final String	BW	= "BW";

	public static final String	FROMIP	= "FROMIP";

	public static final String	TOIP	= "TOIP";

	public static final String	FROMUSERID	= "FROMUSERID";

	public static final String	TOUSERID	= "TOUSERID";

	public static final String	FROMDEVICEID	= "FROMDEVICEID";

	public static final String	TODEVICEID	= "TODEVICEID";

	public static final String	USERIDCONTACT	= "USERIDCONTACT";

	public static final String	DEVICEIDCONTACT	= "DEVICEIDCONTACT";

	public static final String	IPCONTACT	= "IPCONTACT";

	public static final String	DEVICETYPE_DESKTOP	= "DESKTOP";

	public static final String	DEVICETYPE_ANDROID	= "ANDROID";
}
