package com.eldanex.base.util;

/**
 * This device's network identity, as NetworkInfoProvider finds it.
 */
public class NetworkInfo
{
	public String	deviceID;

	public String	externalIP;

	public String	internalIP;

	public String	clientOS;
}
