package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Xfer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Files, folders, deleted files and transfer logs of the spaces, with the outcome of each transfer.
 */
public interface IFileService {

    public void init();

    public void close();

    public void updateFilesCount(String spaceid);

    public void addFiles(String spaceid, List<Map<String,String>> filesInfo, byte spaceType) throws Exception;

    public boolean addFile(String spaceid, String fileid, String filename, long size, String uri, long timeCreated, long timeModified, String ownerID, String ownerDeviceID, byte status);

    public void addFilesAndFolders(String spaceid, List<File> files, byte fileStatus) throws Exception;

    public void validateCanSendFiles(List<Map<String,String>> files) throws Exception;

    public void addFolder(String spaceid, String folderid, String uri, long count, long size, long modified, byte status);

    public void deleteFolders(String spaceid);

    public void deleteFolder(String spaceid, String folderid);

    public void updateFolder(String spaceid, String folderid, String key, Object value);

    public void updateFolder(String spaceid, String folderid, Map<String,Object> props);

    public Map<String, String> getFolder(String spaceid, String folderid);

    public IPagedResult getFolders(String spaceid, byte status);

    public IPagedResult getFolders(String spaceid);

    public void addDeletedFile(String spaceid, Map<String, String> fileInfo);

    public void addDeletedFile(String spaceid, String fileid);

    public void removeDeletedFile(String spaceid, String fileid, String deviceid);

    public IPagedResult getDeletedFilesByDeviceId(String deviceid, int chunkSize);

    public IPagedResult getDeletedFilesBySpaceId(String spaceid, int chunkSize);

    public Map<String, String> getDeletedFile(String spaceid, String fileid);

    public void deleteFile(String spaceid, String fileid);

    public void deleteFiles(String spaceid);

    public Map<String, String> getFile(String spaceid, String fileid);

    public Map<String, String> getFile(String spaceid, String propertyName, String value);

    public Map<String, String> getFileFromComments(String parentspaceid ,String uri);

    public IPagedResult getFilesFromComments(String spaceid, long limit, boolean asc);

    public List<Map<String, String>> getFiles(String spaceid, String orderby, boolean orderAsc);

    public IPagedResult getFiles(String spaceid, long chunkSize, String orderby, boolean orderAsc);

    public List<Map<String,String>> getUnsentFiles(String spaceid, String userid, String deviceid, int limit);

    public List<Map<String,String>> getUnsentFiles(String userid, String deviceid, int limit);

    public void handleFileSent(Xfer xfer, File f);

    public void handleFileSendFailed(Xfer xfer);

    public void handleFileReceivedDirect(Xfer xfer, String ip, boolean isWD);

    public void handleFileReceived(Xfer xfer);

    public void handleFileReceiveFailed(Xfer xfer);

    public void handleFileStatusChanged(String spaceid, String fileid, String userid, String deviceID, String uri, long size, long modified, byte status);

    public List<Map<String,String>> checkForMissingFiles(String spaceid, List<Map<String,String>> files);

    public boolean doesFileExist(Map<String, String> fileProps);

    public int getFilesCount(String spaceid);

    @Deprecated public int getFilesCountTotal(String spaceid);

    public void flushUsageBuffer();

    public void addXferLog(String spaceid, String fileid, byte status, String fromUser, String fromDeviceID, String fromIP, String toUser, String toDeviceID, String toIP, Date timeSent, long size, int bytesPerSec, String filename, String uri, String subject, long sizeCompressed);

    public long getMonthlyDataUsage(String userid, String deviceid, Calendar cal, byte status);

    public List<Map<String,String>> getMonthlyDataUsage(Calendar cal);

    public int getXfersLogsCount(String spaceid, byte status);

    public int getXfersLogsCount(String spaceid, String userid, String deviceid, byte status);

    public IPagedResult getXferLogs(String spaceid, String myUserId, String myDeviceId, Date timeSentAfter, Date timeSentBefore, byte status, String orderBy, boolean asc, int pageSize) throws Exception;

    public List<Map<String,String>> getXferLogs(byte status, String userid, Date xferDateAfter, Date xferDateBefore);

    public List<Map<String,String>> getXferLogs(String spaceid, byte status, String userid, Date xferDateAfter, Date xferDateBefore);

    public void deleteXferLogs(String spaceid);

    public void deleteXferLogs(String spaceid, String fileid);

    public void deleteXferLogs(String spaceid, String userid, String deviceid);

    public boolean isAlreadyXfered(String spaceid, String fileid, String userid, String deviceid, byte status);

    public boolean hasNextPendingReceive(String fromUserID, String fromDeviceID);

    public boolean hasNextPendingReceive(String spaceid, String fromUserID, String fromDeviceID);

    public boolean hasNextPendingSend(String spaceid, String toUserID, String toDeviceID);

    public boolean hasNextPendingReceive(int channel, String fromUserID, String fromDeviceID);

    public String getThumbnailsAsXML(List<File> filesInComment);

    public void sendMessageFileRemoved(String spaceid, String fileid);

    public void deleteDeletedFiles(String spaceid);

    public List<Map<String, String>> getFoldersByParentURIID(String spaceid, String parentURIID);

    public IPagedResult getFilesByParentURIID(String spaceid, String parentURIID, int chunkSize);

    public IPagedResult getFilesByStatus(String orderBy, boolean orderByAsc, byte status, long chunkSize) throws Exception;

    public IPagedResult getFilesByStatus(String orderBy, boolean orderByAsc, String spaceid, byte status, long pageSize) throws Exception;

    public IPagedResult getFilesByStatus(String spaceid, byte status, String userid, String deviceid, long pageSize) throws Exception;

    public boolean isPendingReceive(String spaceid, String fileid);

    public boolean isPendingSend(String fileid, String userid, String deviceid);

    public boolean isPendingSend(String spaceid, String fileid);

    public IPagedResult getFilesByKeyword(String spaceid, String keyword, long chunkSize) throws Exception;

    public void handleError(String spaceid, String fileid, String from, String fromDeviceID, String to, String toDeviceID, String errorCode, String errorMessage);
}
