package com.eldanex.apps.util.container;

/**
 * The macOS app sandbox that this process runs in, as the system tells it through the
 * environment.
 */
public final class ContainerInfo
{
	public String getBundleId()
	{
		return System.getenv( "__CFBundleIdentifier" );
	}

	/**
	 * The sandbox container folder's name; null outside a sandbox.
	 */
	public String getContainerId()
	{
		return System.getenv( "APP_SANDBOX_CONTAINER_ID" );
	}
}
