package com.eldanex.core.service;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

/**
 * Chats are conversation spaces; a message is addressed by its space id and message id.
 */
public interface IChatService {

    public Map<String, String> addGroupChat(String spaceid, String owner, String subject, String description,
            List<Map<String, String>> members, Map<String, String> options) throws Exception;

    public Map<String, String> addPrivateChat(String userid, String deviceid) throws Exception;

    public Map<String, String> getPrivateChat(String userid, String deviceid);

    public String getSpaceIdForContact(String userid, String deviceid);

    public void deleteChat(String spaceid);

    public void leaveChat(String spaceid) throws Exception;

    public boolean isGroupChat(String spaceid);

    public Map<String, String> getChatDisplayDetails(String spaceid);

    public void addMember(String spaceid, String userid, String deviceid) throws Exception;

    public void deleteMember(String spaceid, String userid, String deviceid);

    public List<Map<String, String>> getMembers(String spaceid);

    public Map<String, String> addMessage(ChatMessage message) throws Exception;

    public void deleteMessage(String spaceid, long mesgid, String userid, String deviceid, boolean deleteFiles);

    public void deleteMessages(String spaceid);

    public IPagedResult getMessages(String spaceid, String orderBy, boolean ascending, int pageSize);

    public int getMessagesCountTotal(String spaceid);

    public int getUnreadMessagesCount(String spaceid);

    /**
     * Raw list of maps of strings: the file rows of one message.
     */
    public List getFiles(long mesgid);

    public boolean isMessageSent(String spaceid, long mesgid);

    public boolean isMessageSent(String spaceid, long mesgid, String userid, String deviceid);

    public void setMessageRead(Map<String, String> message, byte read);

    public void setMessagesRead(String spaceid, byte read);

    public void setMessageSent(String spaceid, long mesgid, String userid, String deviceid);

    public void pushPendingMessages(String userid, String deviceid);

    public void updateFileLocation(String spaceid, String fileid, String path);
}
