/*
 * Linux platform service that uses BasePlatformService's behaviour unchanged.
 */
package com.eldanex.apps.desktop;

public final class LinuxPlatformService extends BasePlatformService {

}
