package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.Collection;
import java.util.Map;

/**
 * Sends messages to devices, relays and the server, polls for incoming ones and hands them to topic handlers.
 */
public interface IMessageService {

    public void close();

    public void sendMessage(String to, String toDeviceID, String topic, String message, String contactQ) throws Exception;

    public void sendMessage(String to, String toDeviceID, String topic, String message) throws Exception;

    public void sendMessageToProxy(String contactQ, String topic, String message, Map<String, String> headersIn) throws Exception;

    public String getPutMessageUrl(String userid, String deviceid, String method);

    public String getGetMessageUrl();

    public String getPostUrl(String method);

    public String postXMLMessage(String method, String xmlMessge) throws Exception;

    public void sendEmailToRecipients(String spaceid, String subject, String description, byte soap, Collection<String> proxies, Collection<Map<String, String>> recipientsUsers, int numFiles, long totalFilesSize, Map<String, String> spaceOptions, boolean includeDescInMessge);

    public void sendEmail(Collection<String> recipientEmails, String subject, String body);

    public void handleMessage(XMLObject messageXML);

    public void sendSpace(String toUserId, String toDeviceId, String spaceId) throws Exception;

    public void checkMessagsUntilNoMessages(long timeoutInMs);

    public XMLObject checkMessage() throws Exception;

    public XMLObject getMessage(String toq, boolean longPoll, long longPollValue) throws Exception;

    public String sendFCMNotification(String touserid, String todeviceid, Map<String, String> fcmData);

    public void setProtocolHandler(String messageTopic, IProtocol protocolHandler);
}
