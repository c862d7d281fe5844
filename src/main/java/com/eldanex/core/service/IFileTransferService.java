package com.eldanex.core.service;

import com.eldanex.base.util.Xfer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Transfers of files between devices, directly or through a relay, and the transfers in progress.
 */
public interface IFileTransferService {

    public int getXfersInProgress();

    public boolean isXferInProgress(Xfer xfer);

    public void addXfer(Xfer xfer);

    public void removeXfer(Xfer xfer);

    public void removeXfer(String xferId);

    public boolean isInProgress(String deviceid);

    public boolean isSendInProgress(String deviceid);

    public void receive(String userid, String deviceid);

    public void receiveFileDirect(String userid, String deviceid, String subject, String description, String parentspaceid, String spaceid, String fileid, String filename, long size, long offset, InputStream is, boolean isWebDrop, String contactIP, boolean isEncrypted, int compression) throws Exception;

    public void sendFile(String toUserID, String toDeviceID, String spaceid, String thumbfileid, long offset, String urlPeerSend, boolean isWebPickup, String contactIP, String contactClient, String webPickupID, String webaction, String webactionParams, boolean isEncrypted, int compression) throws Exception;

    public void sendFileDirect(String userid, String deviceid, String spaceid, String fileid, long offset, OutputStream os, boolean isWP, String contactIP, String contactClient, String action, String actionParams, boolean isEncrypted, int compression) throws Exception;

    public void sendFile(String spaceid, String userid, String deviceid, String contactIP, String contactClient, File file, String url, String txnid);

    public void sendFile(String spaceid, String userid, String deviceid, String contactIP, String contactClient, File file, OutputStream os) throws Exception;

    @Deprecated public Map<String, String> getNextPendingReceive(String userid, String deviceid);

    public Xfer getReceiveXfer(String spaceid, String subject, String fileid, String filename, long size, String userid, String deviceid, boolean isEncrypted, int compression) throws Exception;

    public String printXfersInProgress();

    public void cancelTransfer(Xfer xfer);
}
