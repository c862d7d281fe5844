/*
 * Base class for request/response exchanges between peers over the message service. Subclasses
 * name a request topic and a response topic and implement the two handle hooks. An incoming
 * message is routed by comparing its topic with the request topic: its /content properties go into
 * requestData or responseData before the matching hook runs. A blocking sendRequest registers a
 * PendingResponse under the response topic in a static cache, then waits up to 65 seconds.
 * Whichever instance later handles a message on that topic copies the reply into the waiting
 * requester and wakes it.
 */
package com.eldanex.core.protocol;

import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;

import java.util.Map;
import java.util.TreeMap;

public abstract class AProtocol implements IProtocol {

    /**
     * One static cache is shared by every protocol instance. It is keyed by response topic, so
     * waiters are found by topic rather than by instance. Its arguments are 100 and 65000L; the
     * latter matches the 65-second wait in sendRequest.
     */
    private static final LRUAgeCache<String, PendingResponse> responseMonitor = new LRUAgeCache<String, PendingResponse>(100, 65000L);
    /**
     * Carries the handshake between a thread blocked in sendRequest and the thread running
     * handleResponse. Only requester, lock and done are touched by the code shown.
     */
    final class PendingResponse {

        AProtocol requester;
        private AProtocol responder;
        Object lock = new Object();
        boolean done;
        private AProtocol handler;
    }

    /**
     * TreeMaps keep keys sorted, so createRequest/createResponse add values in key order. They
     * also reject null keys.
     */
    protected final Map<String, String> requestData = new TreeMap<String, String>();
    protected final Map<String, String> responseData = new TreeMap<String, String>();
    /**
     * userId and deviceId name the peer that sends go to. handleMessage overwrites them with the
     * incoming sender, so a reply goes back to whoever sent the request.
     */
    protected String userId;
    protected String deviceId;
    protected XMLObject request;
    protected XMLObject response;
    protected String topic;
    protected IService service;

    public AProtocol(String userid, String deviceid, IService service) {
        this.userId = userid;
        this.deviceId = deviceid;
        this.service = service;
    }

    public AProtocol(IService service) {
        this.service = service;
    }

    public final void setRequestData(String name, String value) {
        requestData.put(name, value);
    }

    public final Map<String, String> getRequestData() {
        return requestData;
    }

    public final String getRequestData(String name) {
        return requestData.get(name);
    }

    public final void setResponseData(String name, String value) {
        responseData.put(name, value);
    }

    public final Map<String, String> getResponseData() {
        return responseData;
    }

    public final String getResponseData(String name) {
        return responseData.get(name);
    }

    /**
     * Synchronized on the instance, so one instance processes one message at a time. Both data
     * maps are cleared first, so nothing carries over from a previous message. The topic is
     * compared case-insensitively with getRequestTopic(); any other topic, including one matching
     * neither, is treated as a response.
     */
    @Override
    public final synchronized void handleMessage(String senderid, String senderdeviceid, String topic, XMLObject mesg) {
        this.userId = senderid;
        this.deviceId = senderdeviceid;
        this.topic = topic;
        request = mesg;
        requestData.clear();
        responseData.clear();

        if (topic.equalsIgnoreCase(getRequestTopic())) {
            handleRequest(mesg);
        } else {
            handleResponse(topic, mesg);
        }
    }

    private void handleRequest(XMLObject mesg) {
        // Fills requestData before the subclass hook runs, so handleRequest() can read values with
        // getRequestData(name).
        requestData.putAll(mesg.getProperties("/content"));
        handleRequest();
    }

    /**
     * The instance handling the response may differ from the one that sent the request. That is
     * why the reply is copied both into this instance and into pending.requester.
     */
    private void handleResponse(String topic, XMLObject mesg) {
        this.topic = topic;
        this.response = mesg;
        responseData.putAll(mesg.getProperties("/content"));

        // Removing the entry means only the first response on this topic wakes the waiter; later
        // ones find no entry and only run the hook.
        PendingResponse pending = responseMonitor.remove(getResponseTopic());
        if (pending != null) {
            pending.requester.response = mesg;
            pending.requester.responseData.putAll(mesg.getProperties("/content"));
            // done is set while holding the lock, so a waiter that has not yet reached wait() sees
            // the flag in its loop test instead of missing the notify.
            synchronized(pending.lock) {
                pending.done = true;
                pending.lock.notifyAll();
            }
        }
        // The subclass hook runs after the waiter is released, so a blocked sendRequest may return
        // before this hook finishes.
        handleResponse();
    }
    /**
     * Send the data in {@link:requestData}
     * 
     * @throws java.lang.Exception
     */
    public void sendRequest() throws Exception {
        // The map is serialized by XMLUtil.mapToXML.
        String req = XMLUtil.mapToXML(requestData);
        sendRequest(req);
    }

    /**
     * Send the data passed in the argument to the correct topic.
     *
     * @param request
     * @throws java.lang.Exception
     */
    public void sendRequest(String request) throws Exception {
        IMessageService mservice = service.getMessageService();
        // Old response state is cleared first, so after the wait a null response means no reply
        // arrived.
        responseData.clear();
        response = null;

        // The pending entry is registered before the message is sent, so a reply arriving
        // immediately still finds a waiter.
        PendingResponse pending = new PendingResponse();
        pending.requester = this;
        responseMonitor.put(getResponseTopic(), pending);
        mservice.sendMessage(userId, deviceId, getRequestTopic(), request, getQueue());
        synchronized(pending.lock) {
            long deadline = System.currentTimeMillis() + 65000L; // 65 sec
            long left = 65000L;
            // The loop re-checks done and recomputes the time left, so a spurious wakeup does not
            // end the wait early. Example: woken after 20000 ms with done still false, left
            // becomes about 45000 and it waits again. On timeout the method returns normally
            // without throwing, so callers must check for a response themselves.
            while (!pending.done && left > 0) {
                pending.lock.wait(left);
                left = deadline - System.currentTimeMillis();
            }
        }
    }

    /**
     * Do not wait for a response, just send it in the background without blocking.
     * 
     * @throws java.lang.Exception
     */
    public void sendRequestNonBlocking() throws Exception {
        // No PendingResponse is registered and the four-argument sendMessage is used, without the
        // contact queue, so any reply is handled only through handleResponse().
        IMessageService mservice = service.getMessageService();
        String request = XMLUtil.mapToXML(requestData);
        mservice.sendMessage(userId, deviceId, getRequestTopic(), request);
    }

    /**
     * Do not wait for a response, just send it in the background without blocking.
     *
     * @param request
     * @throws java.lang.Exception
     */
    public void sendRequestNonBlocking(String request) throws Exception {
        IMessageService mservice = service.getMessageService();
        mservice.sendMessage(userId, deviceId, getRequestTopic(), request);
    }

    /**
     * Send the data in {@link:responseData}.
     * 
     * @throws java.lang.Exception
     */
    public void sendResponse() throws Exception {
        // The reply goes to getResponseTopic() on the same contact queue used by blocking
        // requests.
        String resp = XMLUtil.mapToXML(responseData);
        sendResponse(resp);
    }

    /**
     * Send the data passed in the argument to the correct topic.
     * 
     * @param response
     * @throws java.lang.Exception
     */
    public void sendResponse(String response) throws Exception {
        IMessageService mservice = service.getMessageService();
        mservice.sendMessage(userId, deviceId, getResponseTopic(), response, getQueue());
    }

    /**
     * Override this in subclasses, return the topic title to send the request.
     * @return
     */
    protected abstract String getRequestTopic();

    /**
     * Override this in subclasses, return the topic title to send the response.
     *
     * @return
     */
    protected abstract String getResponseTopic();

    /**
     * Builds a content node with one value per requestData entry, in sorted key order. This
     * mirrors the /content path that handleRequest reads properties from.
     */
    public XMLObject createRequest() throws Exception {
        XMLObject obj = new XMLObject();
        Node node = obj.createPath("content");
        for (String key : requestData.keySet()) {
            obj.addValue(node.getPath(), key, requestData.get(key));
        }
        return obj;
    }

    /**
     * Same construction as createRequest, but from responseData.
     */
    public XMLObject createResponse() throws Exception {
        XMLObject obj = new XMLObject();
        Node node = obj.createPath("content");
        for (String key : responseData.keySet()) {
            obj.addValue(node.getPath(), key, responseData.get(key));
        }
        return obj;
    }

    @Override
    public void init() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The queue is derived from the current userId/deviceId, so after handleMessage it points at
     * the last sender.
     */
    private String getQueue() {
        return MessageService.getContactQ(userId, deviceId);
    }

    /**
     * Override this in subclasses, implement to handle the incoming topic.
     */
    protected abstract void handleRequest();

    /**
     * Override this in subclasses, implement to handle the incoming topic.
     */
    protected abstract void handleResponse();
}
