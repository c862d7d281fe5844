package com.eldanex.core.persistence;

import java.util.List;
import java.util.Map;

/**
 * Storage for space memberships: one row per space, user and device.
 */
public interface IMembersPersistenceService {

    public void replaceDefaultDeviceWithDeviceID(String userid, String deviceid);

    public void addMember(String spaceid, String userid, String deviceid);

    public void deleteMembers(String spaceid);

    public void deleteMember(String spaceid, String userid, String deviceid);

    public List<Map<String, String>> getMembers(String spaceid);

    public List<Map<String, String>> getSpaces(String userid);

    public List<Map<String, String>> getSpaces(String userid, String deviceid);

    public boolean isMember(String spaceid, String userid, String deviceid);
}
