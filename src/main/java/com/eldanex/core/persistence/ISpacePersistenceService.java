package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Storage for spaces, their options and the per-device record of spaces already sent.
 */
public interface ISpacePersistenceService {

    public boolean addSpace(String parentSpaceId, String spaceId, String fromUserId,
            String subject, String desc, byte type, long timestamp);

    public List<Map<String, String>> getSpaces();

    public IPagedResult getSpacesPagedResult(String filter, Collection<Byte> allowedTypes,
            Collection<String> typeValues, Map<String, String> extProperties,
            String orderByColumn, boolean orderByAsc, int resultsPerPage, boolean hideSubSpaces);

    public List<Map<String, String>> getSpaces(Map<String, String> uniqueValues,
            String orderBy, boolean ascending, boolean hideSubSpaces);

    public List<Map<String, String>> getSpaces(Collection<Byte> filter, String orderBy,
            boolean ascending);

    public IPagedResult getSpaces(byte fileType);

    public List<Map<String, String>> getSpacesBetweenDates(Collection<Byte> typeFilter,
            Calendar fromDate, Calendar toDate);

    public Map<String, String> getSpaceById(String spaceId);

    public int getUnreadSpaces(Collection<Byte> typeFilter);

    public void deleteSpace(String spaceId);

    public void updateSpace(String spaceId, String column, String value);

    public void updateSpaceOption(String spaceId, String option, String value);

    public void deleteSpaceOptions(String spaceId);

    public Map<String, String> getSpaceOptions(String spaceId);

    public String getSpaceOption(String spaceId, String option);

    public void updateSpaceTimeStamp(String spaceId);

    public List<Map<String, String>> getUnSentSpacesForUser(String fromUserid,
            String fromDeviceId, Collection<Byte> allowedTypes);

    public int getCommentsCount(String spaceId);

    public void addSendCompleted(String spaceId, String userId, String deviceId);

    public boolean isSendCompleted(String spaceId, String userId, String deviceId);

    public void deleteSendCompleted(String spaceId, String userId, String deviceId);
}
