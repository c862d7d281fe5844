/*
 * Implements the errors service by passing each call, with the same arguments, to the errors
 * service of the persistence layer reached through the shared IService. It keeps no state apart
 * from that service reference, and any exception from the delegate reaches the caller unchanged.
 */
package com.eldanex.core.impl;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.IErrorsService;
import com.eldanex.core.service.IService;

public final class PersistedErrorsService implements IErrorsService {
	private IService service;

	public PersistedErrorsService(IService service) {
		this.service = service;
	}

	@Override
	public final void add(String spaceid, String fileid, String from_userid, String from_deviceid, String to_userid,
			String to_deviceid, String errorcode, String errordescription, long createdon) throws Exception {
		// The delegate is looked up through getPersistenceService() on every call instead of being
		// cached, so each call uses whatever that method returns at the time.
		service.getPersistenceService().getErrorsService().add(spaceid, fileid, from_userid, from_deviceid,
				to_userid, to_deviceid, errorcode, errordescription, createdon);
	}

	@Override
	public final IPagedResult getAll(String orderByKey, boolean isAsc) throws Exception {
		return service.getPersistenceService().getErrorsService().getAll(orderByKey, isAsc);
	}

	@Override
	public final IPagedResult get(String key, String value) throws Exception {
		return service.getPersistenceService().getErrorsService().get(key, value);
	}

	@Override
	public final IPagedResult get(long cdts, long cdte) throws Exception {
		return service.getPersistenceService().getErrorsService().get(cdts, cdte);
	}

	@Override
	public final void deleteAll() {
		service.getPersistenceService().getErrorsService().deleteAll();
	}

	@Override
	public final void deleteByKey(String key, String value) {
		service.getPersistenceService().getErrorsService().deleteByKey(key, value);
	}

	@Override
	public final void delete(String spaceid, String fileid, String from_deviceid, String to_deviceid) {
		service.getPersistenceService().getErrorsService().delete(spaceid, fileid, from_deviceid, to_deviceid);
	}
}
