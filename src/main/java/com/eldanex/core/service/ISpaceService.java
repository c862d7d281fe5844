package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Spaces (messages, links, web drops, sync spaces), their members, options and sent state.
 */
public interface ISpaceService {

    public boolean addSpace(String parentspaceid, String spaceid, String owner, String subject, String desc, byte type, long timestamp);

    public String addSpace(String parentspaceid, String spaceid, String owner, String subject, String desc, Collection<Map<String, String>> devices, List<Map<String, String>> files, Map<String, String> options, byte type, long timestamp, boolean sendEmailNotification, boolean sendMesgInEmail) throws Exception;

    public void addSpaceFileUpload(String owner, String spaceid, String subject, String desc, Map<String, String> options) throws Exception;

    public void validateSpaceFileUpload(Map<String, String> options) throws Exception;

    public Map<String, String> addSpaceMessage(String subject, String desc, Collection<Map<String, String>> devices, List<Map<String, String>> files, Map<String, String> options) throws Exception;

    public Map<String, String> addSpaceMessage(String owner, String subject, String desc, Collection<Map<String, String>> devices, List<Map<String, String>> files, Map<String, String> options) throws Exception;

    public Map<String, String> addSpaceLink(String subject, String desc, List<File> droppedFiles, Map<String, String> options) throws Exception;

    public void deleteSpace(String spaceid, boolean deleteFiles);

    public void deleteSpace(String spaceid);

    public Map<String, String> getSpaceById(String spaceid);

    public byte getSpaceType(String spaceid);

    public List<Map<String, String>> getSpaces(Map<String, String> params, String orderBy, boolean asc, boolean searchComments);

    public List<Map<String, String>> getSpaces(String owner, byte type);

    public List<Map<String, String>> getSpaces(byte type);

    public List getMembers(String spaceid);

    public List<Map<String, String>> getSpaces(String userid, String deviceid);

    public List<Map<String, String>> getSpaces(String userid);

    public boolean isMember(String spaceid, String userid, String deviceid);

    public void addMember(String spaceid, String userid, String deviceid);

    public void deleteMembers(String spaceid);

    public void deleteMember(String spaceid, String userid, String deviceid);

    public void addSendCompleted(String spaceid, String userid, String deviceid);

    public void deleteSendCompleted(String spaceid, String userid, String deviceid);

    public void deleteSendCompleted(String spaceid);

    public boolean isSpaceSent(String spaceid, String userid, String deviceid);

    public boolean isSpaceSent(String spaceid);

    public boolean isSpaceReceived(String spaceid);

    public IPagedResult getSpacesPagedResult(String keyword, Collection<Byte> types, Collection<String> folders, Map<String, String> params, String orderBy, boolean asc, int limit, boolean searchComments);

    public List<Map<String, String>> getUnSentSpacesForUser(String userid, String deviceid, Collection<Byte> types);

    public void updateSpaceTimeStamp(String spaceid);

    public void updateSpaceOption(String spaceid, String option, String value);

    public void updateSpace(String spaceid, String key, String value);

    public Map<String, String> getSpaceOptions(String spaceid);

    public String getSpaceOption(String spaceid, String option);

    public String getSpaceAsXML(String spaceid, boolean includeFiles);

    public void addSpaceProblem(String spaceid, String subject, String message);

    public String getWebPickupURL(String spaceid);

    public String getWebPickupEmbedCode(String spaceid) throws Exception;

    public String getWebPickupEmbedCodeForSite() throws Exception;

    public String getWebDropURL(String spaceid) throws Exception;

    public String getWebDropEmbedCode(String spaceid) throws Exception;

    public String getWebDropEmbedCodeForSite() throws Exception;

    public String getMembersFullName(String spaceid);

    public void setRead(String spaceid, boolean value);

    public boolean isRead(String spaceid);

    public int getUnreadCount(Collection<Byte> types);

    public void setEnabled(String spaceid, boolean status);

    public boolean isEnabled(String spaceid);

    public void updateMembers(String spaceid, Collection<Map<String, String>> newMembers) throws Exception;

    public void deleteSentFiles(String spaceid) throws Exception;

    public void deleteSentFile(String spaceid, String fileid) throws Exception;

    public void undoDeleteSentFile(String spaceid, Date olderThan, boolean onlyPending) throws Exception;
}
