/*
 * Concrete share service built from the core and database services. Its three overrides pass their
 * arguments unchanged to ShareServiceImpl, so all of its behavior comes from that superclass.
 */
package com.eldanex.drive.common.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.impl.ShareServiceImpl;

import java.util.List;
import java.util.Map;

public class ShareService extends ShareServiceImpl {

	public ShareService(IService coreService, IDatabaseService databaseService) {
		super(coreService, databaseService);
	}

	@Override
	public Map<String, String> addShare(String spaceid, String owner, String folder, String sourcefolder, List<Map<String, String>> members, Map<String, String> options, boolean sendEmail) throws Exception {
		return super.addShare(spaceid, owner, folder, sourcefolder, members, options, sendEmail);
	}

	@Override
	@Deprecated
	public void updateMembers(String spaceid, List<Map<String, String>> members) {
		super.updateMembers(spaceid, members);
	}

	@Override
	public void updateOption(String spaceid, String key, String value) {
		super.updateOption(spaceid, key, value);
	}
	
}
