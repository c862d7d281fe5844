/*
 * Handles the two diagnostics topics a contact sends. A start message makes this device post its
 * own test messages into the named space, and an end message deletes that chat. On start the space
 * is recorded against the sender's user and device, and an end message deletes the chat only when
 * the same sender sends it. init registers this object for both topics with the message service
 * and close unregisters it.
 */
package com.eldanex.apps.app.help;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.MessageCodes;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DiagnosticsProtocol implements IProtocol {

    private static DiagnosticsProtocol instance;

    //diagnostics spaces started by a contact, mapped to the user and device that started them
    private final Map<String, String> diagnosticSpaces = new ConcurrentHashMap<>();

    /**
     * Created on the first call; later calls return the same object.
     */
    public static DiagnosticsProtocol getInstance() {
        if (instance == null) {
            instance = new DiagnosticsProtocol();
        }
        return instance;
    }

    private DiagnosticsProtocol() {
    }

    @Override
    public void handleMessage(String userId, String deviceId, String topic, XMLObject xmlobject) {
        // Topics compare case-insensitively, and any other topic is ignored.
        if (topic.equalsIgnoreCase(MessageCodes.DIAGNOSTICS_START)) {
            String spaceId = xmlobject.getNodeText("/content/" + ISpace.SPACEID);
            if (spaceId != null) {
                diagnosticSpaces.put(spaceId, ownerKey(userId, deviceId));
            }
            // Test messages are sent even when no space id was found in the content.
            DesktopApp.getHelpService().sendTestMessages(spaceId);
        } else if (topic.equalsIgnoreCase(MessageCodes.DIAGNOSTICS_END)) {
            String spaceId = xmlobject.getNodeText("/content/" + ISpace.SPACEID);
            // The two-argument remove deletes the entry only if it maps to this sender's key, so
            // another user or device cannot end the test, and a repeated end message finds nothing
            // to delete.
            if (spaceId != null && diagnosticSpaces.remove(spaceId, ownerKey(userId, deviceId))) {
                DesktopApp.getService().getChatService().deleteChat(spaceId);
            }
        }
    }

    private static String ownerKey(String userId, String deviceId) {
        // A newline joins the parts, so user u1 on device d1 gives u1, a newline, then d1.
        return userId + "\n" + deviceId;
    }

    @Override
    public void init() {
        // Both topics route to this one object; close undoes this by registering null.
        DesktopApp.getService().getMessageService().setProtocolHandler(MessageCodes.DIAGNOSTICS_START, this);
        DesktopApp.getService().getMessageService().setProtocolHandler(MessageCodes.DIAGNOSTICS_END, this);
    }

    @Override
    public void close() {
        DesktopApp.getService().getMessageService().setProtocolHandler(MessageCodes.DIAGNOSTICS_START, null);
        DesktopApp.getService().getMessageService().setProtocolHandler(MessageCodes.DIAGNOSTICS_END, null);
    }
}
