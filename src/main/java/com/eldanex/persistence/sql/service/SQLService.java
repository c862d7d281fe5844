/*
 * Owns the shared database service and the set of table services built on it, and also answers
 * table-wide queries. A caller constructs it, then calls init(userid, password). That call starts
 * the database service and only then creates the services, each receiving this instance and the
 * same database service. Until that completes, every service getter returns null. close shuts the
 * database service, but the service objects stay referenced.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;

import java.util.List;

public class SQLService implements ISQLService {

  IDatabaseService dbService;
  SpacesService spaceService;
  MembersService membersService;
  FilesService filesService;
  XferLogService xferlogService;
  PreferencesService prefService;
  MessagesService messagesService;
  ErrorsService errorsService;

  /**
   * Only stores the provider; no connection work happens until init(String, String).
   */
  public SQLService(IDatabaseService sqlProvider) throws Exception {

    this.dbService = sqlProvider;
  }

  /**
   * Each service gets this instance and the shared database service. If a constructor throws, that
   * service and every one built after it stay null, and the exception is passed on to the caller.
   */
  private void init() {

    try {
      this.spaceService = new SpacesService(this, dbService);
      this.membersService = new MembersService(this, dbService);
      this.filesService = new FilesService(this, dbService);
      this.xferlogService = new XferLogService(this, dbService);
      this.prefService = new PreferencesService(this, dbService);
      this.messagesService = new MessagesService(this, dbService);
      this.errorsService = new ErrorsService(this, dbService);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  @Override
  public SpacesService getSpacesService() {

    return spaceService;
  }

  @Override
  public MembersService getMembersService() {

    return membersService;
  }

  @Override
  public FilesService getFilesService() {

    return filesService;
  }

  @Override
  public XferLogService getXferLogService() {

    return xferlogService;
  }


  @Override
  public PreferencesService getPreferencesService() {

    return this.prefService;
  }

  /**
   * The table is printed through SqlUtils with only the table name and the database service.
   */
  @Override
  public void printTable(String tblName, int limit ) {

    SqlUtils.printTable(tblName, this.dbService);
  }

  @Override
  public void printTableWithSpaceId(String tblName, String spaceid, int limit ) {

    // The name is built with the same string-suffix rule as SQLUtil.tableNameAndIDToString, so a
    // space's own table is printed.
    SqlUtils.printTable(
      SqlUtils.appendStringSuffix(tblName, spaceid), this.dbService);
  }

  @Override
  public void printDBInfo() {
  }

  /**
   * Sums row counts over every table whose name starts with tblName. For example, two matching
   * tables with 3 and 5 rows give 8. A table whose count throws adds nothing, and no match gives
   * 0.
   */
  @Override
  public int getRecordsCount(String tblName) {

    int rowsCount = 0;
    List<String> tblNames = SqlUtils.findTablesWithPrefix(
      tblName, this.dbService);
    for(String s : tblNames ) {
      try {
        StringBuilder sb = new StringBuilder();
        // The query is the ISQL select, count and from constants joined together, followed by the
        // table name.
        sb.append(ISQL.select).append(ISQL.count).append(ISQL.from).append(s);
        rowsCount += this.dbService.sqlRecordCount(sb.toString());
      } catch(Exception e) {

      }
    }

    return rowsCount;
  }

  @Override
  public MessagesService getMessageService() {

    return this.messagesService;
  }

  @Override
  public ErrorsService getErrorsService() {

    return this.errorsService;
  }

  @Override
  public void close() {
    this.dbService.close();
  }

  /**
   * Calling this again builds a fresh set of services and replaces the old ones.
   */
  @Override
  public void init(String userid, String password) throws Exception {
    this.dbService.init(userid, password);
    this.init();
  }

  @Override
  public long getSize() {

    return this.dbService.getSize();
  }

  @Override
  public String getDatabaseProfilerData() {

    return this.dbService.getDatabaseProfilerData();
  }
}
