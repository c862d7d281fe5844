package com.eldanex.base.file;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Finds this device's network identity. The internal address is the INTERNALIP setting where it
 * is set (runs on one machine set 127.0.0.1), else the first site-local IPv4 address of an
 * interface that is up, else 127.0.0.1. The external address is the EXTERNALIP setting where it
 * is set, else the internal one. The device id is the DEVICEID setting; an installation without
 * one gets a new random id, saved in its eldanex.properties.
 */
public class NetworkInfoProvider {

    public NetworkInfo getNetworkInfo() {
        NetworkInfo info = new NetworkInfo();
        info.deviceID = getDeviceID();
        info.internalIP = setting(INetwork.INTERNALIP);
        if (info.internalIP == null) {
            info.internalIP = findInternalIP();
        }
        info.externalIP = setting(INetwork.EXTERNALIP);
        if (info.externalIP == null) {
            info.externalIP = info.internalIP;
        }
        info.clientOS = System.getProperty("os.name") + " " + System.getProperty("os.version");
        return info;
    }

    private static synchronized String getDeviceID() {
        String id = setting(IUser.DEVICEID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            EldanexProperties.setProperty(IUser.DEVICEID, id);
            EldanexProperties.save();
        }
        return id;
    }

    private static String setting(String key) {
        String value = EldanexProperties.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String findInternalIP() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }
}
