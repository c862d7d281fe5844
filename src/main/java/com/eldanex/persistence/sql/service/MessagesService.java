/*
 * Gives the message persistence interface a SQL backing by passing every call to one
 * SqlMessageStore, built in the constructor from the SQL service and the shared database service.
 * The calls cover message rows keyed by space id and message id, pending-send entries further
 * keyed by recipient user and device, read flags, and attached files. No other state is kept, and
 * results come back from the store unchanged. Sent status is not stored as its own value: it is
 * written and read through the pending-entry calls.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IMessagesPersistenceService;
import com.eldanex.persistence.sql.file.SqlMessageStore;

import java.util.List;
import java.util.Map;

public class MessagesService implements IMessagesPersistenceService {

  /**
   * Only field the methods use; every operation goes through this store.
   */
  SqlMessageStore messagesTable;
  ISQLService sqlService;
  IDatabaseService databaseService;

  public MessagesService(ISQLService hs, IDatabaseService dbService)
      throws Exception {

    sqlService = hs;
    databaseService = dbService;
    // Built last so that any exception from the store's constructor leaves construction
    // unfinished.
    this.messagesTable = new SqlMessageStore(sqlService, databaseService);

  }

  @Override
  public Map<String, String> addMessage(String spaceid, long mesgid,
      String fromUserId, String fromDeviceId, String message, byte sent,
      byte files, long timestamp) throws Exception {

    return messagesTable.addMessage(spaceid, mesgid, fromUserId, fromDeviceId,
        message, sent, files, timestamp);
  }

  @Override
  public Map<String, String> getMessage(String spaceid, long mesgid) {

    return messagesTable.getMessage(spaceid, mesgid);
  }

  /**
   * The space id arrives as spacedid and is passed on as the first argument; sort column,
   * direction and page size go through untouched.
   */
  @Override
  public IPagedResult getMessages(String spacedid, String orderBy,
      boolean orderAsc, int resultsPage) {

    return messagesTable.getPagedMessages(spacedid, orderBy, orderAsc, resultsPage);
  }

  /**
   * Unsent messages for a recipient come from the store's pending list for that user and device,
   * with limit passed straight through.
   */
  @Override
  public List<Map<String, String>> getUnsentMessages(String toUserId,
      String deviceId, int limit) {

    return messagesTable.getPendingMessages(toUserId, deviceId, limit);
  }

  @Override
  public void deleteMessages(String spaceid) {

    this.messagesTable.deleteSpace(spaceid);
  }

  @Override
  public void deleteMessage(String spaceid, long mesgid) {

    this.messagesTable.deleteMessage(spaceid, mesgid);
  }

  /**
   * The three deletePendingSendMessage overloads differ only in which keys they hand on: space and
   * message here, space and recipient next, and all four keys last.
   */
  @Override
  public void deletePendingSendMessage(String spaceid, long mesgid) {

    this.messagesTable.deletePendingMessage(spaceid, mesgid);
  }

  @Override
  public void deletePendingSendMessage(String spaceid, String toUserId,
      String deviceId) {

    this.messagesTable.deletePendingForDevice(spaceid, toUserId, deviceId);
  }

  @Override
  public void deletePendingSendMessage(String spaceid, long mesgid,
      String toUserId, String deviceId) {

    this.messagesTable.deletePendingFor(spaceid, mesgid, toUserId, deviceId);
  }

  @Override
  public void updatePendingSendStatus(String spaceid, long mesgid,
      String toUserId, String deviceId, byte status) {

    this.messagesTable.updateDeliveryStatus(spaceid, mesgid, toUserId,
        deviceId, status);
  }

  @Override
  public Map<String, String> getPendingSendMessage(String spaceid,
      long mesgid, String toUserId, String deviceId) {

    return this.messagesTable.getPendingMessage(spaceid, mesgid, toUserId,
        deviceId);
  }

  @Override
  public void setMessageRead(String spaceid, long mesgid, byte read) {

    this.messagesTable.updateReadStatus(spaceid, mesgid, read);
  }

  /**
   * The flow byte chooses which messages in the space get the read value, so one call can update
   * many rows.
   */
  @Override
  public void setMessagesRead(String spaceid, byte flow, byte read) {

    this.messagesTable.updateReadStatusByFlow(spaceid, flow, read);
  }

  @Override
  public List<Map<String, String>> getMessagesByReadStatus(String spaceid,
      byte flow, byte read, int limit) {

    return this.messagesTable.getMessagesByStatus(spaceid, flow, read, limit);
  }

  /**
   * Marking sent makes the same store call as the four-argument deletePendingSendMessage, so the
   * two methods have the same effect.
   */
  @Override
  public void setMessageSent(String spaceid, long mesgid, String toUserId,
      String deviceId) {

    this.messagesTable.deletePendingFor(spaceid, mesgid, toUserId, deviceId);
  }

  /**
   * The answer is the store's no-pending check for the message, which is how a setMessageSent call
   * becomes visible to this method.
   */
  @Override
  public boolean isMessageSent(String spaceid, long mesgid) {

    return this.messagesTable.hasNoPending(spaceid, mesgid);
  }

  @Override
  public boolean isMessageSent(String spaceid, long mesgid, String user,
      String deviceId) {

    return this.messagesTable.hasNoPendingFor(spaceid, mesgid, user, deviceId);
  }

  /**
   * The second argument to ensureSpaceTable is always true here.
   */
  @Override
  public void createMessageTable(String spaceid) {

    this.messagesTable.ensureSpaceTable(spaceid, true);
  }

  @Override
  public int getUnreadMessagesCount(String spaceid) {

    return this.messagesTable.getUnreadCount(spaceid);
  }

  @Override
  public int getUnreadMessagesCount(String spaceid, String userid,
      String deviceid) {

    return this.messagesTable.getUnreadCountFor(spaceid, userid, deviceid);
  }

  /**
   * Files are keyed only by message id; no space id is supplied.
   */
  @Override
  public void addFile(long mesgid, String fileid, String location)
      throws Exception {

    this.messagesTable.addFile(mesgid, fileid, location);
  }

  @Override
  public List<Map<String, String>> getFiles(long mesgid) {

    return this.messagesTable.getFiles(mesgid);
  }


}
