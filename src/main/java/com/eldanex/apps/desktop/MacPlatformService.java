/*
 * Mac platform service. Construction sets system properties that ask for the screen menu bar. A
 * helper builds a sandbox container path under the home directory from ContainerInfo; everything
 * else keeps BasePlatformService's behaviour.
 */
package com.eldanex.apps.desktop;

import com.eldanex.apps.util.container.ContainerInfo;

public final class MacPlatformService extends BasePlatformService {

    public MacPlatformService() {
        try {
            // Both property names are set, each asking the Mac look and feel to put menus in the
            // screen menu bar.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        } catch (Exception e) {
        }
    }

    /**
     * Appends the sandbox container path, for example "/Users/x" becomes
     * "/Users/x/Library/Containers/com.eldanex" when there is no bundle id. A home already
     * containing "Library" only gains a trailing slash.
     */
    private static String getHomeDir() {
        String homeDir = System.getProperty("user.home");
        if (!homeDir.endsWith("/")) {
            homeDir += "/";
        }

        if (!homeDir.contains("Library")) {
            homeDir += "Library";

            // Skipped only when the home path itself already contains Containers.
            if (!homeDir.contains("Containers")) {
                homeDir += "/Containers";
            }

            final ContainerInfo info = new ContainerInfo();
            final String bundleIdentifier = info.getBundleId();

            if (bundleIdentifier == null || bundleIdentifier.isEmpty()) {
                homeDir += "/com.eldanex";
            } else {
                // With a bundle id, the container id is appended instead; a null container id
                // leaves the path ending in Library/Containers.
                final String containerId = info.getContainerId();
                if (containerId != null) {
                    homeDir += "/" + containerId;
                }
            }
        }

        return homeDir;
    }

}
