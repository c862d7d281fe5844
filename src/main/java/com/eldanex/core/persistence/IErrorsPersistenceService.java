package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

/**
 * Storage for transfer errors, one row per space, file and device route.
 */
public interface IErrorsPersistenceService {

    public void add(String spaceid, String fileid, String from_userid, String from_deviceid,
            String to_userid, String to_deviceid, String errorcode, String errordescription,
            long createdon) throws Exception;

    public IPagedResult getAll(String orderByKey, boolean isAsc) throws Exception;

    public IPagedResult get(String key, String value) throws Exception;

    public IPagedResult get(long cdts, long cdte) throws Exception;

    public void deleteAll();

    public void deleteByKey(String key, String value);

    public void delete(String spaceid, String fileid, String from_deviceid, String to_deviceid);
}
