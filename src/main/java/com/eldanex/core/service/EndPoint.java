/*
 * Exposes the protected ft* fields of PeerEndpoint through public getters. The Client* getters
 * return the send-side values held for the peer. The Self* getters return this device's
 * receive-side values. The remaining overrides only call the superclass.
 */
package com.eldanex.core.service;

import com.eldanex.core.impl.PeerEndpoint;

public class EndPoint extends PeerEndpoint {

    public EndPoint(IService service, String userid, String deviceid) {
        super(service, userid, deviceid);
    }

    public String getClientProtocol() {
        // Returns the stored field as is, which may be null if PeerEndpoint never set it.
        return ftProtocolClientSend;
    }

    public String getClientIP() {
        return ftIPClientSend;
    }

    public String getClientPort() {
        return ftPortClientSend;
    }

    public String getClientSendContext() {
        return ftContextClientSend;
    }

    public String getSelfProtocol() {
        return ftProtocolSelfReceive;
    }

    public String getSelfIP() {
        return ftIPSelfReceive;
    }

    public String getSelfPort() {
        return ftPortSelfReceive;
    }

    public String getSelfRecvContext() {
        return ftContextSelfReceive;
    }

    /**
     * Despite the verb, this sends nothing; it only returns the ftSendMesg flag.
     */
    public boolean sendMessage() {
        return ftSendMesg;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String getReceiveURLPeerSend() {
        // Delegates unchanged; the URL is built by PeerEndpoint.
        return super.getReceiveURLPeerSend();
    }

    @Override
    public String getReceiveURLSelfGet() {
        return super.getReceiveURLSelfGet();
    }
}
