/*
 * Declares the storage contract for file, folder and deleted-file records. Every method is keyed
 * by a user id, a space id, or both. Single records come back as maps of column name to string
 * value. Collections come back either as lists of such maps or as IPagedResult pages. Status
 * values are passed as a byte throughout, and several lookups come in overloads that narrow the
 * same query with extra arguments.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

public interface IFilesPersistenceService {

    public void addDeletedFile(String userid, String spaceid, String uri,
            long fileid);

    /**
     * Unlike addFolder, this returns a boolean. It takes both a path and a parent uri, where
     * addFolder takes a parent file id instead.
     */
    public boolean addFile(String userid, String spaceid, String uri,
            long fileid, String path, long modified, long size, String uriid,
            String parenturi, byte status);

    public void addFolder(String userid, String spaceid, String uri,
            long fileid, long parentfileid, long modified, byte status);

    /**
     * Unlike most methods here, the file id arrives as a String, not a long, and no user id is
     * passed.
     */
    public void deleteDeletedFile(String spaceid, String fileid, String path);

    public void deleteDeletedFiles(String userid);

    public void deleteFile(String userid, String uri);

    public void deleteFiles(String userid);

    public void deleteFolder(String userid, String uri);

    public void deleteFolders(String userid);

    /**
     * The device id is an int here, while deletePendingFile and hasNextPendingSend take it as a
     * String.
     */
    public IPagedResult getDeletedFilesByDeviceId(String spaceid, int deviceid);

    public IPagedResult getDeletedFilesBySpaceId(String userid, int limit);

    public Map<String, String> getDeletedFile(String userid, String path);

    public Map<String, String> getFile(String userid, String spaceid, String id);

    public Map<String, String> getFileFromComments(String userid, String id);

    public IPagedResult getFilesFromComments(String userid, long commentid, boolean filterinvite);

    /**
     * Same filter as the paged overload below, but without the modtime argument and returning a
     * plain list.
     */
    public List<Map<String, String>> getFiles(String userid, String uriid, boolean addresource);

    public IPagedResult getFiles(String userid, long modtime, String uriid, boolean addresource);

    public int getFilesCount(String spaceid);

    /**
     * The two getFolder overloads differ only in the second parameter's type: a byte selects by
     * status, a String selects by uri id. A literal argument therefore picks the overload by its
     * type.
     */
    public Map<String, String> getFolder(String userid, byte status);

    public Map<String, String> getFolder(String userid, String uriid);

    public IPagedResult getFolders(String userid, byte status);

    public IPagedResult getFolders(String userid);

    /**
     * Same parameters as the paged variant below. Note that fileid is a long but parentfileid is a
     * String.
     */
    public List<Map<String, String>> getNextPendingReceives(int deviceid, String userid, String spaceid, long fileid, String parentfileid, boolean reqData);

    public IPagedResult getNextPendingReceivesPagedResult(int deviceid, String userid, String spaceid, long fileid, String parentfileid, boolean reqData);

    public List<Map<String, String>> getUnsentFiles(String userid, String spaceid, String parenturi, long modtime);

    public List<Map<String, String>> getUnsentFiles(String userid, String spaceid, long modtime);

    /**
     * Three overloads: the first narrows only by user and space, the second adds a parent file id,
     * and the third puts an int device id first.
     */
    public boolean hasNextPendingReceive(String userid, String spaceid);

    public boolean hasNextPendingReceive(String userid, String spaceid, String parentfileid);

    public boolean hasNextPendingReceive(int deviceid, String userid, String spaceid);

    public void updateFile(String userid, String spaceid, String path, String id);

    public void updateFolder(String userid, String path, Map<String, Object> values);

    public List<Map<String, String>> getFoldersByParentURIID(String userid, String uripath);

    public IPagedResult getFilesByParentURIID(String userid, String uripath, int limit);

    public void handleMemberAdded(String userid, String sender, String spaceid);

    public void handleFileStatusChanged(String userid, String sender, String spaceid, String uri, String uriid, long fileid, long parentfileid, byte status);

    /**
     * The three getFilesByStatus overloads place status, uri and spaceid in different positions.
     * Check the declared order before calling, because several neighbouring parameters are all
     * Strings.
     */
    public IPagedResult getFilesByStatus(String recepient, boolean isDeviceLAN, byte status, long status_update_timestamp) throws Exception;

    public IPagedResult getFilesByStatus(String recepient, boolean isDeviceLAN, String uri, byte status, long status_update_timestamp) throws Exception;

    /**
     * In this overload the user id comes first and there is no LAN flag, unlike the two overloads
     * above.
     */
    public IPagedResult getFilesByStatus(String userid, byte status, String uri, String spaceid, long status_update_timestamp) throws Exception;

    public void deletePendingReceiveFiles();

    public void deletePendingFile(String userid, String spaceid, String deviceid, String filecommand, byte severity);

    public boolean hasNextPendingSend(String remoteuserid, String spaceid, String deviceid);

    public boolean isPendingReceive(String userid, String spaceid);

    public boolean isPendingSend(String userid, String spaceid, String recipient);

    public boolean isPendingSend(String userid, String spaceid);

    /**
     * Declared to throw Exception, like the getFilesByStatus lookups, so callers must handle a
     * checked failure.
     */
    public IPagedResult getFilesByKeyword(String spaceid, String keyword, long lastSearchID) throws Exception;
}
