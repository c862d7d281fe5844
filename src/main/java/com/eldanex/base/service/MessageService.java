package com.eldanex.base.service;

import com.eldanex.base.token.PeerToken;
import com.eldanex.base.xml.IXML;
import com.eldanex.base.xml.XMLUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The message envelope, the queue name of a device and the key that a queue's messages are
 * encrypted with. Both ends compute the same names and keys.
 */
public class MessageService {

    public static String getContactQ(String userId, String deviceId) {
        return PeerToken.encode(userId, deviceId);
    }

    /**
     * The key for a queue's messages (or, for file bodies, a device id).
     */
    public static String getMessageKey(String name) {
        return UUID.nameUUIDFromBytes((IEnc.SK3 + name + IEnc.SK1).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String createMessage(String from, String fromDeviceId, String to, String toDeviceId, String topic, String content) {
        return createMessage(from, fromDeviceId, to, toDeviceId, topic, content, Collections.<String, String>emptyMap());
    }

    /**
     * content is XML (or text) placed as it is inside the content element; relayHeaders go to
     * msgheaders, read back with getProperties("/msgheaders").
     */
    public static String createMessage(String from, String fromDeviceId, String to, String toDeviceId, String topic, String content, Map<String, String> relayHeaders) {
        StringBuilder sb = new StringBuilder();
        sb.append(IXML.xmlTag).append(IXML.XTAG_MSG_START);
        sb.append(XMLUtil.xmlTag(IUser.FROM, from));
        sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, fromDeviceId));
        sb.append(XMLUtil.xmlTag(IUser.TO, to));
        sb.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, toDeviceId));
        sb.append(XMLUtil.xmlTag(IMessage.TOPIC, topic));
        sb.append(XMLUtil.xmlTag(IMessage.CREATED, Long.toString(System.currentTimeMillis())));
        sb.append(IXML.XTAG_CONTENT_START).append(content == null ? "" : content).append(IXML.XTAG_CONTENT_END);
        sb.append(IXML.XTAG_MSG_HEADERS_START).append(XMLUtil.mapToXML(relayHeaders)).append(IXML.XTAG_MSG_HEADERS_END);
        sb.append(IXML.XTAG_MSG_END);
        return sb.toString();
    }
}
