package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

/**
 * Storage for the chat messages of conversation spaces, the rows still pending for each member
 * device, and the files attached to a message.
 */
public interface IMessagesPersistenceService {

    public Map<String, String> addMessage(String spaceid, long mesgid, String fromUserId,
            String fromDeviceId, String message, byte sent, byte files, long timestamp)
            throws Exception;

    public Map<String, String> getMessage(String spaceid, long mesgid);

    public IPagedResult getMessages(String spacedid, String orderBy, boolean orderAsc,
            int resultsPage);

    public List<Map<String, String>> getUnsentMessages(String toUserId, String deviceId,
            int limit);

    public void deleteMessages(String spaceid);

    public void deleteMessage(String spaceid, long mesgid);

    public void deletePendingSendMessage(String spaceid, long mesgid);

    public void deletePendingSendMessage(String spaceid, String toUserId, String deviceId);

    public void deletePendingSendMessage(String spaceid, long mesgid, String toUserId,
            String deviceId);

    public void updatePendingSendStatus(String spaceid, long mesgid, String toUserId,
            String deviceId, byte status);

    public Map<String, String> getPendingSendMessage(String spaceid, long mesgid,
            String toUserId, String deviceId);

    public void setMessageRead(String spaceid, long mesgid, byte read);

    public void setMessagesRead(String spaceid, byte flow, byte read);

    public List<Map<String, String>> getMessagesByReadStatus(String spaceid, byte flow,
            byte read, int limit);

    public void setMessageSent(String spaceid, long mesgid, String toUserId, String deviceId);

    public boolean isMessageSent(String spaceid, long mesgid);

    public boolean isMessageSent(String spaceid, long mesgid, String user, String deviceId);

    public void createMessageTable(String spaceid);

    public int getUnreadMessagesCount(String spaceid);

    public int getUnreadMessagesCount(String spaceid, String userid, String deviceid);

    public void addFile(long mesgid, String fileid, String location) throws Exception;

    public List<Map<String, String>> getFiles(long mesgid);
}
