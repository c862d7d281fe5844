/*
 * Declares the contacts and devices contract. Contacts are identified by user id alone or by user
 * id plus device id, and sometimes by a single guid. Per-device data comes back as string maps or
 * lists of them, with reachability and mobile checks as booleans. Relay settings are available for
 * a peer device and for this device. Further operations cover adding, linking, deleting and
 * grouping contacts, pinging contacts, and reading pending connections or an invite code.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IContactsService {

    public String getFullName(String userid);

    /**
     * Takes the contact list as an XMLObject, with flags for whether to send a response and
     * whether to check the group.
     */
    public void updateContacts(XMLObject contacts, boolean sendresponse, boolean checkgroup);

    public Map<String, String> getDeviceDefaultByUserID(String userid);

    public List<Map<String, String>> getMyContacts();

    public Map<String, String> getDevice(String userid, String deviceid);

    public List<Map<String, String>> getDevicesByUserId(String userid);

    public List<Map<String, String>> getDevices(boolean maskContacts);

    public List<Map<String, String>> getDevicesFiltered(boolean maskContacts);

    public String getFirstName(String userid);

    public void setOnlineStatus(String userid, String deviceid, boolean online);

    /**
     * The only add operation declared to throw a checked Exception; addMyContact does not.
     */
    public void addContact(String userid, String deviceid, boolean sendresponse) throws Exception;

    public void addMyContact(String userid, String deviceid);

    public boolean isContactLinked(String guid);

    public boolean isContactConnected(String guid);

    /**
     * linkContact is overloaded: one form addresses the contact by guid, the other by user id and
     * device id.
     */
    public void linkContact(String guid, boolean link);

    public void linkContact(String userid, String deviceid, boolean link);

    public boolean isOnline(String userid, String deviceid);

    public String getDeviceProperty(String userid, String deviceid, String key);

    public boolean isReachableIIP(String userid, String deviceid);

    public boolean isReachableEIP(String userid, String deviceid);

    public boolean isReachableDomain(String userid, String deviceid);

    public boolean isDeviceMobile(String userid, String deviceid);

    /**
     * Relay settings for a peer come back as Strings, the port included. getDevicePort, by
     * contrast, returns an int.
     */
    public String getRELAYIP(String userid, String deviceid);

    public String getRELAYPORT(String userid, String deviceid);

    public String getRELAYProtocol(String userid, String deviceid);

    public String getRELAYDN(String userid, String deviceid);

    public String getSelfRELAYProtocol();

    public String getSelfRELAYDN();

    public boolean verifyContactLinked(String contactid, String devicename);

    public void updateContactInfo(String userid, String deviceid, Map<String, String> info, boolean islocallogin);

    public void deleteContact(String userid);

    public void deleteContact(String userid, String deviceid);

    public void removeMyContact(String userid, String deviceid);

    public String getDevicesAsXML(String userid);

    /**
     * pingAllContactsBG has the same empty parameter list; the difference lies in each
     * implementation.
     */
    public void pingAllContacts();

    public void pingAllContactsBG();

    public void setDeviceProperty(String userid, String deviceid, String key, String value);

    public String addGroup(String name);

    public void addDeviceToGroup(String groupid, Map<String, String> user) throws Exception;

    public List<Map<String, String>> getSelfDevices();

    public String getUserNameDeviceName(String userid, String deviceid);

    public String getSysNameOSName(String userid, String deviceid);

    public String getPendingConnectionMessage(Map<String, String> data);

    public Collection<Map<String, String>> getPendingConnections();

    public String getInviteCode();

    public void close();

    /**
     * This getDevices overload filters by device type, an int status and a LAN flag. The other
     * overload takes only a mask flag.
     */
    public List<Map<String, String>> getDevices(String deviceType, int status, boolean isLAN);

    public String getSelfRELAYIP();

    public String getSelfRELAYPORT();

    public int getDevicePort(String userid, String deviceid);

    public boolean checkDeviceIsLAN(String userid, String deviceid);
    
}
