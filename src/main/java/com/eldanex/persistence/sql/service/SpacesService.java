/*
 * Backs the space persistence interface by passing each call to one SpaceStore, built from the SQL
 * service and database service. Spaces are read as column-to-value maps, either as whole lists,
 * filtered lists or paged results. They can also carry per-space options and per-recipient sent
 * markers. Spaces are looked up and changed by space id, and the sent markers are keyed by space,
 * user and device together. No state is held beyond the store.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.ISpacePersistenceService;
import com.eldanex.persistence.sql.file.SpaceStore;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SpacesService implements ISpacePersistenceService {

  /**
   * Every method delegates here; nothing else is read.
   */
  SpaceStore spacesTable;
  ISQLService sqlService;
  IDatabaseService databaseService;

  public SpacesService(ISQLService hs, IDatabaseService dbService)
      throws Exception {

    sqlService = hs;
    databaseService = dbService;
    spacesTable = new SpaceStore(sqlService, databaseService);
  }

  /**
   * The parent space id is stored with the new space; the boolean result comes straight from the
   * store.
   */
  @Override
  public boolean addSpace(String parentSpaceId, String spaceId,
      String fromUserId, String subject, String desc, byte type,
      long timestamp) {

    return this.spacesTable.addSpace(parentSpaceId, spaceId, fromUserId,
        subject, desc, type, timestamp);
  }

  @Override
  public List<Map<String, String>> getSpaces() {

    return this.spacesTable.listAllSpaces();
  }

  /**
   * Filter text, allowed type bytes, type values, extra properties, sort column, direction, page
   * size and the sub-space switch are all passed through in this order.
   */
  @Override
  public IPagedResult getSpacesPagedResult(String filter,
      Collection<Byte> allowedTypes, Collection<String> typeValues,
      Map<String, String> extProperties, String orderByColumn,
      boolean orderByAsc, int resultsPerPage, boolean hideSubSpaces) {

    return this.spacesTable.getPagedSpaces(filter, allowedTypes, typeValues,
        extProperties, orderByColumn, orderByAsc, resultsPerPage, hideSubSpaces);
  }

  /**
   * Spaces are matched against the given column-to-value pairs.
   */
  @Override
  public List<Map<String, String>> getSpaces(Map<String, String> uniqueValues,
      String orderBy, boolean ascending, boolean hideSubSpaces) {

    return this.spacesTable.searchSpaces(uniqueValues, orderBy, ascending,
        hideSubSpaces);
  }

  @Override
  public List<Map<String, String>> getSpaces(Collection<Byte> filter,
      String orderBy, boolean ascending) {

    return this.spacesTable.listSpacesByTypes(filter, orderBy, ascending);
  }

  /**
   * Unlike the other getSpaces overloads, this one returns a paged result selected by one type
   * byte.
   */
  @Override
  public IPagedResult getSpaces(byte fileType) {

    return this.spacesTable.getPagedSpacesByType(fileType);
  }

  @Override
  public List<Map<String, String>> getSpacesBetweenDates(
      Collection<Byte> typeFilter, Calendar fromDate,
      Calendar toDate) {

    return this.spacesTable.listSpacesModifiedBetween(typeFilter, fromDate,
        toDate);
  }

  @Override
  public Map<String, String> getSpaceById(String spaceId) {

    return spacesTable.getSpace(spaceId);
  }

  @Override
  public int getUnreadSpaces(Collection<Byte> typeFilter) {

    return spacesTable.countUnreadSpaces(typeFilter);
  }

  @Override
  public void deleteSpace(String spaceId) {

    this.spacesTable.deleteSpace(spaceId);
  }

  /**
   * The column name is passed through as given, so callers pick which column is set.
   */
  @Override
  public void updateSpace(String spaceId, String column, String value) {

    this.spacesTable.setSpaceColumn(spaceId, column, value);
  }

  /**
   * Options are separate from space columns and have their own set, get and delete calls.
   */
  @Override
  public void updateSpaceOption(String spaceId, String option, String value) {

    this.spacesTable.setOption(spaceId, option, value);
  }

  @Override
  public void deleteSpaceOptions(String spaceId) {

    this.spacesTable.deleteOptions(spaceId);
  }

  @Override
  public Map<String, String> getSpaceOptions(String spaceId) {

    return this.spacesTable.getOptions(spaceId);
  }

  @Override
  public String getSpaceOption(String spaceId, String option) {

    return this.spacesTable.getOption(spaceId, option);
  }

  /**
   * Only the space id is supplied; the store chooses the new time.
   */
  @Override
  public void updateSpaceTimeStamp(String spaceId) {

    this.spacesTable.touchSpace(spaceId);
  }

  /**
   * The result comes from the store's per-user space list for the sending user and device, limited
   * to the allowed types.
   */
  @Override
  public List<Map<String, String>> getUnSentSpacesForUser(String fromUserid,
      String fromDeviceId, Collection<Byte> allowedTypes) {

    return this.spacesTable.listSpacesForUser(fromUserid, fromDeviceId,
        allowedTypes);
  }

  /**
   * The count is the number of child spaces under spaceId.
   */
  @Override
  public int getCommentsCount(String spaceId) {

    return this.spacesTable.countChildSpaces(spaceId);
  }

  /**
   * addSendCompleted, isSendCompleted and deleteSendCompleted all work on the same space, user and
   * device marker.
   */
  @Override
  public void addSendCompleted(String spaceId, String userId, String deviceId) {

    this.spacesTable.markSpaceSent(spaceId, userId, deviceId);
  }

  @Override
  public boolean isSendCompleted(String spaceId, String userId, String deviceId) {

    return this.spacesTable.isSpaceSent(spaceId, userId, deviceId);
  }

  @Override
  public void deleteSendCompleted(String spaceId, String userId, String deviceId) {

    this.spacesTable.deleteSentSpace(spaceId, userId, deviceId);
  }
}
