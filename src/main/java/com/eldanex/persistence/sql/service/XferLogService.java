/*
 * Records and queries file transfer log entries by passing each call to one XferLogTable, built
 * from the SQL service and database service. Each entry holds a space, file, direction byte,
 * sender and recipient user, device and address, a time, byte counts, speed, file name and path,
 * and a message. The read calls return either a paged result or a plain list of column maps.
 * Counts and deletes are scoped by space, then narrowed by file or by user and device. Only the
 * paged query declares a checked exception.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IXferLogPersistenceService;
import com.eldanex.persistence.sql.file.XferLogTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class XferLogService implements IXferLogPersistenceService {

  XferLogTable xferlogtable;
  ISQLService sqlService;
  IDatabaseService databaseService;

  public XferLogService(ISQLService hs, IDatabaseService dbService)
      throws Exception {

    sqlService = hs;
    databaseService = dbService;
    xferlogtable = new XferLogTable(sqlService, databaseService);

  }

  /**
   * The sixteen values are forwarded in the same order, with bytesCompressed last, so the
   * parameter order must match insertXfer.
   */
  @Override
  public void addXferLog(String spaceId, String fileId, byte direction,
      String fromUserId, String fromDeviceId, String fromAddress,
      String toUserId, String toDeviceid, String toAddress, Date timeStamp,
      long bytes, int speed, String fileName, String filePath, String message,
      long bytesCompressed) {

    this.xferlogtable.insertXfer(spaceId, fileId, direction, fromUserId,
        fromDeviceId, fromAddress, toUserId, toDeviceid, toAddress, timeStamp,
        bytes, speed, fileName, filePath, message, bytesCompressed);
  }

  /**
   * The paged query filters by space, user, device, date range and direction, then sorts and
   * limits each page.
   */
  @Override
  public IPagedResult getXferLogs(String spaceId, String userId,
      String deviceId, Date fromDate, Date toDate, byte direction,
      String orderBy, boolean orderByAsc, int maxResultsPerPage)
      throws Exception {

    return this.xferlogtable.getPagedXfers(spaceId, userId, deviceId,
        fromDate, toDate, direction, orderBy, orderByAsc, maxResultsPerPage);

  }

  /**
   * This overload has no space id and lists transfers across all spaces.
   */
  @Override
  public List<Map<String, String>> getXferLogs(byte direction,
      String userId, Date fromDate, Date toDate) {

    return this.xferlogtable.listXfersAllSpaces(direction, userId,
        fromDate, toDate);
  }

  @Override
  public List<Map<String, String>> getXferLogs(String spaceId,
      byte direction, String userId, Date fromDate, Date toDate) {

    return this.xferlogtable.listXfers(spaceId, direction, userId,
        fromDate, toDate);
  }

  @Override
  public void deleteXferLogs(String spaceId) {

    this.xferlogtable.deleteAllForSpace(spaceId);
  }

  @Override
  public void deleteXferLogs(String spaceId, String fileId) {

    this.xferlogtable.deleteByFileId(spaceId, fileId);
  }

  /**
   * Reports whether a matching entry exists for the space, file, user, device and direction.
   */
  @Override
  public boolean isAlreadyXfered(String spaceId, String fileId,
      String userId, String deviceId, byte direction) {

    return this.xferlogtable.existsXfer(spaceId, fileId, userId, deviceId,
        direction);
  }

  /**
   * The direction byte is passed to the store's status-count call.
   */
  @Override
  public int getXfersLogsCount(String spaceId, byte direction) {

    return this.xferlogtable.countByStatus(spaceId, direction);

  }

  @Override
  public int getXfersLogsCount(String spaceId, String userId, String deviceId,
      byte direction) {

    return this.xferlogtable.countByStatusAndUser(spaceId, userId, deviceId,
        direction);
  }

  /**
   * Removes one user and device's entries within the space, whereas the other overloads remove a
   * whole space or one file.
   */
  @Override
  public void deleteXferLogs(String spaceId, String userId,
      String deviceId) {

    this.xferlogtable.deleteByUser(spaceId, userId, deviceId);

  }

}
