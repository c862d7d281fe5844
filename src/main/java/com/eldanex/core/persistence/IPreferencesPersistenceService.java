/*
 * Declares how preferences are stored: reading one for a user, writing a name/value pair, listing
 * all as a page, and clearing every entry.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

public interface IPreferencesPersistenceService {

   public String getPref(String userid, String name);

   public void setPref(String name, String value) throws Exception;

   public IPagedResult getPreferences();

   public void deleteAll();
}
