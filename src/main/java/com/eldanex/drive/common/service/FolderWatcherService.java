package com.eldanex.drive.common.service;

import com.eldanex.drive.common.service.impl.FolderWatcherServiceImpl;

public class FolderWatcherService extends FolderWatcherServiceImpl {


	private static FolderWatcherService instance;

	private FolderWatcherService(IShareService shareService) throws Exception {
		super(shareService);
	}

	/**
	 * Creates the single instance and syncs it once; an instance whose first sync fails is closed
	 * and not kept. Later calls ignore shareService and return that first instance, and nothing
	 * here is synchronized.
	 */
	public static final FolderWatcherService getInstance(IShareService shareService) throws Exception {
		if (instance == null) {
			FolderWatcherService created = new FolderWatcherService(shareService);
			try {
				created.sync();
			} catch (Exception e) {
				created.close();
				throw e;
			}
			instance = created;
		}
		return instance;
	}

}
