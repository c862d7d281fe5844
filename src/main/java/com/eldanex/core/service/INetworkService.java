package com.eldanex.core.service;

import com.eldanex.base.util.Xfer;

/**
 * The device's own network identity, its local HTTP server and transfer buffers.
 */
public interface INetworkService {

    public void extractNetworkInfo();

    public void startHTTP();

    public void stopHTTP();

    public void detectHTTP();

    public String getSelfDeviceID();

    public String getSelfExternalIP();

    public String getClientOS();

    public void setSelfHttpPort(int value);

    public byte getSelfPeerType();

    public String getSelfQ();

    public void setSelfPeerType(byte type);

    public int getSelfHttpPort();

    public String getSelfInternalIP();

    public int getBuffer();

    public void setBuffer(int size);

    public int getBufferServer();

    public void setBufferServer(int size);

    public void setBufferCount(int size);

    public int getBufferCount();

    public Xfer testReceiveBandwidth(String userid, String deviceid) throws Exception;

    public EndPoint getEndPoint(IService service, String userid, String deviceid);
}
