package com.eldanex.core.service;

import java.io.File;
import java.util.List;

/**
 * Conversations: their download folders as comment spaces and files dropped into a chat.
 */
public interface IConversationService {

    public void sync();

    public void addChatDroppedFiles(String to, String toDeviceID, List<File> files) throws Exception;
}
