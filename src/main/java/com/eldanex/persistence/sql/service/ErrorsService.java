package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IErrorsPersistenceService;
import com.eldanex.persistence.sql.file.ErrorTable;

/**
 * Error persistence that forwards every call to one ErrorTable.
 */
public class ErrorsService implements IErrorsPersistenceService {

  ErrorTable errorsTable;
  ISQLService sqlService;
  IDatabaseService databaseService;

  public ErrorsService(ISQLService hs, IDatabaseService dbService)
      throws Exception {

    sqlService = hs;
    databaseService = dbService;
    this.errorsTable = new ErrorTable(databaseService);
  }

  @Override
  public void add(String spaceid, String fileid, String from_userid,
      String from_deviceid, String to_userid, String to_deviceid,
      String errorcode, String errordescription, long createdon)
      throws Exception {

    this.errorsTable.insertError(spaceid, fileid, from_userid, from_deviceid,
        to_userid, to_deviceid, errorcode, errordescription, createdon);
  }

  @Override
  public IPagedResult getAll(String orderByKey, boolean isAsc)
      throws Exception {

    return this.errorsTable.queryErrors(orderByKey, isAsc);
  }

  @Override
  public IPagedResult get(String key, String value) throws Exception {

    return this.errorsTable.searchErrors(key, value);
  }

  @Override
  public IPagedResult get(long cdts, long cdte) throws Exception {

    return this.errorsTable.queryByCreatedRange(cdts, cdte);
  }

  @Override
  public void deleteAll() {

    this.errorsTable.deleteAll();
  }

  @Override
  public void deleteByKey(String key, String value) {

    this.errorsTable.deleteByColumn(key, value);
  }

  @Override
  public void delete(String spaceid, String fileid, String from_deviceid,
      String to_deviceid) {

    this.errorsTable.deleteByRoute(spaceid, fileid, from_deviceid, to_deviceid);
  }
}
