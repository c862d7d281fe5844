/*
 * Declares how transfer log entries are stored and queried. addXferLog records the sender, the
 * recipient (user and device), the space and its identifiers, a timestamp, a size and a message.
 * The remaining methods delete logs by user, space or item, page or count them by uri and type,
 * and check whether an item was already transferred.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IXferLogPersistenceService {

    /**
     * The type is a byte, ts is a Date, and size and fileid are longs, while idx is an int.
     */
    public void addXferLog(String sendererid, String senderdeviceid, byte type, String spaceid, String parentid, String id, String path, String recipientid, String recipientdeviceid, Date ts, long size, int idx, String msg, String uri, String uriid, long fileid);

    public void deleteXferLogs(String userid);

    public void deleteXferLogs(String userid, String spaceid);

    /**
     * The only query here that declares a checked Exception and returns a paged result.
     */
    public IPagedResult getXferLogs(String userid, String senderid, String spaceid, Date from, Date to, byte type, String sender, boolean send, int limit) throws Exception;
    
    public List<Map<String, String>> getXferLogs(byte curPage, String uriid, Date startDate, Date endDate);

    public List<Map<String, String>> getXferLogs(String uriid, byte curPage, String type, Date startDate, Date endDate);

    public int getXfersLogsCount(String uri, byte type);

    public int getXfersLogsCount(String spaceid, String uri, String parent, byte type);

    public boolean isAlreadyXfered(String spaceid, String parentid, String id, String uri, byte severity);

    public void deleteXferLogs(String spaceid, String parentid, String id);
}
