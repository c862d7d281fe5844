package com.eldanex.apps.desktop;

/**
 * Platform service for any OS not matched as Linux or Mac, unchanged from BasePlatformService.
 */
public final class WindowsPlatformService extends BasePlatformService {

}
