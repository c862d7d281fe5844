package com.eldanex.persistence.sql.service;

import com.eldanex.core.persistence.IPersistenceService;

/**
 * The SQL form of the persistence service, as the table services and stores see it.
 */
public interface ISQLService extends IPersistenceService {

  public void printDBInfo();
}
