/*
 * Handles one folder at a time during a folder-tree walk. For each FolderInfo passed to
 * handleEvent, it adds to three counters that the caller reads after the walk. It also makes sure
 * the files service holds a record for the folder, and marks that record pending when the scanned
 * values differ from the stored ones. It then hands the stored record to
 * RuleSync.syncFolderRecord, which processes the folder's files. An exception for one folder is
 * logged and swallowed, so one bad folder does not end the run.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Holds the fixed context for one walk of one space. A new instance is built per walk by RuleSync,
 * so the counters belong to that single run.
 */
final class FolderCallback implements ICallback {
	/**
	 * Shared with the creating RuleSync method. Once the walk returns, that method writes
	 * fileCount and totalSize into the space's FILESCOUNT and FILESSIZE options.
	 */
	private AtomicLong folderCount;
	private AtomicLong fileCount;
	private AtomicLong totalSize;
	/**
	 * When true, each folder record is deleted before the lookup below. The lookup then finds
	 * nothing, so the folder is re-added with pending status.
	 */
	private boolean force;
	private String spaceId;
	/**
	 * Space options map; it reaches processFolder, where its include and exclude patterns filter
	 * files.
	 */
	private Map options;
	/**
	 * Root of the walk; syncFolderRecord uses it as the base for files' relative paths.
	 */
	private File baseFolder;
	private RuleSync owner;

	FolderCallback(RuleSync owner, AtomicLong folderCount, AtomicLong fileCount, AtomicLong totalSize, boolean force,
			String spaceId, Map options, File baseFolder) {
		this.owner = owner;
		this.folderCount = folderCount;
		this.fileCount = fileCount;
		this.totalSize = totalSize;
		this.force = force;
		this.spaceId = spaceId;
		this.options = options;
		this.baseFolder = baseFolder;
	}

	/**
	 * Runs the same steps as handleEvent for a FolderInfo given directly instead of as an event
	 * target.
	 */
	private void handleFolder(FolderInfo currentfolder) {
		long now = System.currentTimeMillis();

		try {

			this.folderCount.incrementAndGet();
			this.fileCount.addAndGet(currentfolder.filecount);
			this.totalSize.addAndGet(currentfolder.totalsize);

			// if force, remove the folder record
			if (this.force)
				this.owner.services.getFilesService().deleteFolder(this.spaceId, currentfolder.folderuid);

			// add the folder to db if not in db. mark it pending if it differs from db
			Map folder = this.owner.services.getFilesService().getFolder(this.spaceId, currentfolder.folderuid);
			// An empty map means no stored record. After adding one, the record is read back so
			// the comparison below and syncFolderRecord both work on the stored form.
			if (folder.isEmpty()) {
				this.owner.services.getFilesService().addFolder(this.spaceId, currentfolder.folderuid,
						currentfolder.folder.getAbsolutePath(), currentfolder.totalcount, currentfolder.totalsize,
						currentfolder.lastmodified, IFile.FOLDER_STATUS_PENDING);
				folder = this.owner.services.getFilesService().getFolder(this.spaceId, currentfolder.folderuid);
			}
			// Builds a FolderInfo from the stored map and compares it with the scan. A mismatch
			// writes pending status, but the map handed on below is the one read before this
			// update.
			if (!currentfolder.equals(new FolderInfo(folder))) {
				this.owner.services.getFilesService().updateFolder(this.spaceId, currentfolder.folderuid,
						IFile.STATUS, IFile.FOLDER_STATUS_PENDING);
			}

			// process the files in this folder
			this.owner.syncFolderRecord(this.spaceId, this.options, this.baseFolder, folder);

		} catch (Exception t) {
			LogService.log(">> err.processing folder:" + this.baseFolder.getAbsolutePath() + ", err?" + t.getMessage()
					+ ", det:" + LogService.getCallTrace(10), Level.WARNING);
		}
	}

	@Override
	public void handleEvent(Object source, Object target) {
		// The cast is outside the try block. A target that is not a FolderInfo throws
		// ClassCastException out of handleEvent instead of being logged.
		FolderInfo currentfolder = (FolderInfo) target; // Folder
		FolderCallback me = this;
		long now = System.currentTimeMillis();
		try {

			me.folderCount.incrementAndGet();
			me.fileCount.addAndGet(currentfolder.filecount);
			me.totalSize.addAndGet(currentfolder.totalsize);

			// if force, remove the folder record
			if (me.force)
				me.owner.services.getFilesService().deleteFolder(me.spaceId, currentfolder.folderuid);

			// add the folder to db if not in db. mark it pending if it differs from db
			Map folder = me.owner.services.getFilesService().getFolder(me.spaceId, currentfolder.folderuid);
			// Same lookup as in handleFolder: an empty map means no stored record exists yet for
			// this folder id, so one is created as pending.
			if (folder.isEmpty()) {
				me.owner.services.getFilesService().addFolder(me.spaceId, currentfolder.folderuid,
						currentfolder.folder.getAbsolutePath(), currentfolder.totalcount, currentfolder.totalsize,
						currentfolder.lastmodified, IFile.FOLDER_STATUS_PENDING);
				folder = me.owner.services.getFilesService().getFolder(me.spaceId, currentfolder.folderuid);
			}
			// A difference between the scan and the stored values marks the record pending.
			// syncFolderRecord also does its own fresh scan before deciding to process files.
			if (!currentfolder.equals(new FolderInfo(folder))) {
				me.owner.services.getFilesService().updateFolder(me.spaceId, currentfolder.folderuid, IFile.STATUS,
						IFile.FOLDER_STATUS_PENDING);
			}

			// process the files in this folder
			me.owner.syncFolderRecord(me.spaceId, me.options, me.baseFolder, folder);

		} catch (Exception t) {
			// The message names the base folder of the walk, not the folder that failed.
			LogService.log(">> err.processing folder:" + me.baseFolder.getAbsolutePath() + ", err?" + t.getMessage()
					+ ", det:" + LogService.getCallTrace(10), Level.WARNING);
		}
	}
}
