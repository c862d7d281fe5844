/*
 * Shared constants for build and version data, debug switches, map and option key names, fixed
 * system identities and limits. Because they are interface fields, they are all static and final.
 */
package com.eldanex.base.service;

import java.util.UUID;
import java.util.logging.Level;

public interface IEldanex
{
	public enum SERVICE_TYPE
	{
		SERVER, CLIENT, ENDPOINT;

	}

	public String	build					= "121721.1619";
	
	public boolean	debug					= false;

	public double	version					= 5.9;

	public double	rev						= 0;

	/**
	 * Built from the doubles above, so version 5.9 and rev 0 with this build give
	 * "5.9.0.0.121721.1619".
	 */
	public String	release					= version + "." + rev + "." + build;

	public boolean	sqlDebug				= false || debug;

	/**
	 * With debug false, both SQL switches are false. Setting debug true turns on sqlDebug and,
	 * through it, sqlDebugPerf.
	 */
	public boolean	sqlDebugPerf			= false || sqlDebug || debug;

	public Level	defaultLevel			= Level.WARNING;

	public String	domaindefault			= "www.vendor.example";

	public String	BIN_VER					= "BIN_VER";

	public String	BIN_REV					= "BIN_REV";

	public String	BIN_BUILD				= "BIN_BUILD";

	public String	MODIFIED				= "MODIFIED";

	public String	TIMETAKEN				= "TIMETAKEN";

	public String	eldanexSystemUser		= "Vendor";

	/**
	 * A name-based UUID of eldanexSystemUser, so it stays the same on every run.
	 */
	public String	eldanexSystemDeviceId	= UUID.nameUUIDFromBytes( eldanexSystemUser.getBytes() ).toString();

	public String	eldanexSupportUser		= "support@vendor.example";

	public String	OPT_MESSAGEFOLDER		= "OPT_MESSAGEFOLDER";

	public String	UID						= "UID";

	public String	UID_SHORT				= "UID_SHORT";

	public String	NAME					= "NAME";

	public String	STATUS_FLOW				= "STATUS_FLOW";

	public String	STATUS					= "STATUS";

	public String	TYPE					= "TYPE";

	/**
	 * The key string is "IDX", not the constant's name.
	 */
	public String	INDEX					= "IDX";

	public int		sqlDebugLevel			= 1;

	public int		SQL_LONG_QUERY_LOG_MS	= 5000;

	public String	options					= "options";

	public String	device					= "device";

	public boolean	DELETE_INACTIVE_DEVICES	= true;

	public int		maxRecipientsPerMessage	= 4;

	/**
	 * Computed in int arithmetic as 30000 and widened to long. maxProfilePicSize likewise comes to
	 * 100000.
	 */
	public long		floodGuardLoginDelay	= 30 * 1000;

	public long		maxProfilePicSize		= 1000 * 100;

	public String	defaultAccountId		= "";

	public String	loggername				= "eldanex";
}
