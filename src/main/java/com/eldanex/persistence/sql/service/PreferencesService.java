/*
 * Stores key/value preferences by handing each call to a SqlPreferences built from the database
 * service alone. The SQL service is kept in a field but is not passed to the store.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IPreferencesPersistenceService;
import com.eldanex.persistence.sql.file.SqlPreferences;

public class PreferencesService implements IPreferencesPersistenceService {

  SqlPreferences prefTable;
  ISQLService sqlService;
  IDatabaseService databaseService;

  public PreferencesService(ISQLService hs, IDatabaseService dbService)
      throws Exception {

    sqlService = hs;
    databaseService = dbService;
    this.prefTable = new SqlPreferences(databaseService);

  }

  @Override
  public void setPref(String prop, String value) throws Exception {

    prefTable.setPreference(prop, value);
  }

  /**
   * The default is passed down to the store rather than applied here.
   */
  @Override
  public String getPref(String prop, String defaultValue) {

    return this.prefTable.getPreference(prop, defaultValue);
  }

  @Override
  public IPagedResult getPreferences() {

    return this.prefTable.getPreferences();
  }


  @Override
  public void deleteAll() {

    this.prefTable.clearPreferences();
  }

}
