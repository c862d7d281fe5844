/*
 * Deletes a sync space's files from disk after they have been sent, and can restore them again,
 * both governed by per-space options read on every call. Deletion runs only when the
 * delete-after-sent option is on. A file still pending send is never touched, and it can first be
 * copied into a flat backup folder. Restoring copies backups newer than a given time back into the
 * source folder. Deletions go through a single instance whose synchronized methods keep two
 * deletions from running at once.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class SyncFileManager {
	/**
	 * Only instance, so its synchronized methods share one lock across deleteSentFiles and
	 * deleteSentFile.
	 */
	private static final SyncFileManager INSTANCE = new SyncFileManager();
	
	private static final String SENT_DELETE_ERROR = "Failed to delete sent files because option is not set for ";
	
	private SyncFileManager() { }
	
	/**
	 * Throws when delete-after-sent is not enabled. The message names the space subject, or the
	 * space id if the subject cannot be read.
	 */
	public static void deleteSentFiles(IService service, String spaceId) throws Exception {
		if(isDeleteAfterSentEnabled(service, spaceId)) {
			INSTANCE.deleteFileEntries(service, spaceId);
			checkSpaceSent(service, spaceId);
		} else {
			String subject = spaceId;
			try {
				Map<String, String> space = service.getSpaceService().getSpaceById(spaceId);
				subject = space.get(ISpace.SUBJECT);
			} catch(Exception e) {}
			throw new Exception(SENT_DELETE_ERROR + subject);
		}
	}
	
	public static void deleteSentFile(IService service, String spaceId, String fileId) {
		if(isDeleteAfterSentEnabled(service, spaceId)) {
			INSTANCE.backupAndDeleteFile(service, spaceId, fileId);
			checkSpaceSent(service, spaceId);
		}
	}
	
	/**
	 * Scans only the top level of the backup folder. A backup that is a non-empty file modified
	 * after the given date is copied to the same name in the source folder. When skipIfNotPending
	 * is set, a file is only restored if it is still pending send.
	 */
	public static void restoreDeletedFiles(IService service, String spaceId, Date date, boolean skipIfNotPending) {
		String sourceFolder = null;
		try {
			sourceFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		} catch(Exception e) {}
		File sourceFolderFile = new File(sourceFolder);
		// Creates the source folder so the restored files have somewhere to go.
		sourceFolderFile.mkdirs();

		String syncBackupFolder = null;
		try {
			syncBackupFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION);
		} catch(Exception e) {}
		File backupRootFolderFile = new File(syncBackupFolder);
		String subject = service.getSpaceService().getSpaceById(spaceId).get(ISpace.SUBJECT);

		if (backupRootFolderFile.exists()) {
			// restore previously backed up files
			for (File backupFile : backupRootFolderFile.listFiles()) {
				try {
					if(backupFile.isFile() && backupFile.length()>0 && new Date(backupFile.lastModified()).after(date)) {
						File file = new File(sourceFolderFile + "/" + backupFile.getName());
						String relPath = FileService.relativePath(sourceFolderFile,	file);
						// The id comes from the backup file and its path relative to the source
						// folder, and is used only for the pending-send check.
						String fileId = FileService.getFILEID(backupFile, relPath);
						if(skipIfNotPending && !service.getFilesService().isPendingSend(spaceId, fileId))
							continue;

						StringBuilder logEntry = new StringBuilder();
						logEntry.append(subject);
						logEntry.append(",").append(backupFile.getAbsolutePath());
						logEntry.append(",").append(file.getAbsolutePath());
						logEntry.append(",").append(new Date(backupFile.lastModified()));
						LogService.logBasic("undo-delete", logEntry.toString());
						// update existing file
						file.createNewFile();
						IOService.copyFiles(backupFile, file);
						// delete backup once checked file was restored
						if (file.exists() && file.length() == backupFile.length())
							backupFile.delete();
					}
					Thread.currentThread().yield();
				} catch (Exception e1) {}
			}
		}
	}
	
	/**
	 * Reads the space's files 10 per page and handles each one. It stops at an empty page or when
	 * paging reports the end.
	 */
	private synchronized void deleteFileEntries(IService service, String spaceId) {
		IPagedResult p = service.getFilesService().getFiles(spaceId, 10, null, true);
		List<Map<String, String>> filesPage;
		try {
			while(!(filesPage = p.next()).isEmpty()) {
				filesPage.size();
				for(Map<String, String> file: filesPage) {
					String fileId = file.get(IFile.FILEID);
					backupAndDeleteFile(service, spaceId, fileId);
				}
			}
		} catch (NoNextPageException e) {}
	}
	
	/**
	 * Removes a sent file from disk, never one still pending send. A missing file only has its
	 * stored entry removed. For a file that exists, the entry stays and only the disk file is
	 * deleted.
	 */
	private synchronized void backupAndDeleteFile(IService service, String spaceId, String fileId) {
		try {
			boolean isPendingSend = service.getFilesService().isPendingSend(spaceId, fileId);
			if(!isPendingSend) {
				String filePath = service.getFilesService().getFile(spaceId, fileId).get(IFile.URI);
				File file = new File(filePath);
				if(!file.exists()) {
					// reference of non-existing file
					service.getFilesService().deleteFile(spaceId, fileId);
					return;
				}
				
				boolean isFileDeleted = true;
				boolean syncDeleteBackupEnabled = false;
				try {
					syncDeleteBackupEnabled = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE));
				} catch(Exception e) {}
				if(syncDeleteBackupEnabled) {
					String syncBackupFolder = null;
					try {
						syncBackupFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION);
					} catch(Exception e) {}
					// The backup is flat: a file keeps only its name under the backup location, so
					// two files with the same name share one backup path.
					File destinatioFolderFile = new File(syncBackupFolder + "/" + file.getName());
					// An existing backup of the same name is kept, and the file is left in place.
					if(destinatioFolderFile.exists())
						return;
					destinatioFolderFile.getParentFile().mkdirs();
					destinatioFolderFile.createNewFile();
					IOService.copyFiles(file, destinatioFolderFile);
					if (destinatioFolderFile.exists() && destinatioFolderFile.length() == file.length())
						;// copied
					else
						isFileDeleted = false;
				}
				// Stays true when backup is off, and becomes false only when a backup copy was
				// attempted and did not match in length.
				if(isFileDeleted)
					file.delete();
			}
		} catch (Exception e1) {}
	}

	/**
	 * A missing option or one that cannot be read counts as disabled. parseBoolean gives true only
	 * for "true", ignoring case.
	 */
	private static boolean isDeleteAfterSentEnabled(IService service, String spaceId) {
		boolean deleteAfterSentEnabled = false;
		try {
			String deleteAfterSentEnabledStr = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT);
			deleteAfterSentEnabled = Boolean.parseBoolean(deleteAfterSentEnabledStr);
		} catch(Exception e) {}
		return deleteAfterSentEnabled;
	}

	/**
	 * Asks the space service whether the space has been sent. Any exception from that call is
	 * dropped.
	 */
	private static void checkSpaceSent(IService service, String spaceId) {
		String sourceFolderPath = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		try {
			service.getSpaceService().isSpaceSent(spaceId);
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first: children are cleaned before their parent is checked, so an a/b chain holding no
	 * files loses b and then a. The folder passed in is never deleted itself.
	 */
	private void removeEmptyDirs(File dir) {
		File [] children = dir.listFiles();
		for(File child:children) {
			if(child.isDirectory()) {
				removeEmptyDirs(child);
				File [] subChildren = child.listFiles();
				if(subChildren.length==0)
					child.delete();
			}
		}
	}
	
	
	/**
	 * Performs the same restore steps as restoreDeletedFiles: same filters, the same copy into the
	 * source folder, and removal of the backup when the lengths match.
	 */
	private static void restoreDeletedFilesInternal(IService service, String spaceId, Date date, boolean skipIfNotPending) {
		String sourceFolder = null;
		try {
			sourceFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		} catch(Exception e) {}
		File sourceFolderFile = new File(sourceFolder);
		sourceFolderFile.mkdirs();

		String syncBackupFolder = null;
		try {
			syncBackupFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION);
		} catch(Exception e) {}
		File backupRootFolderFile = new File(syncBackupFolder);
		String subject = service.getSpaceService().getSpaceById(spaceId).get(ISpace.SUBJECT);

		if (backupRootFolderFile.exists()) {
			// restore previously backed up files
			for (File backupFile : backupRootFolderFile.listFiles()) {
				try {
					if(backupFile.isFile() && backupFile.length()>0 && new Date(backupFile.lastModified()).after(date)) {
						File file = new File(sourceFolderFile + "/" + backupFile.getName());
						String relPath = FileService.relativePath(sourceFolderFile,	file);
						String fileId = FileService.getFILEID(backupFile, relPath);
						if(skipIfNotPending && !service.getFilesService().isPendingSend(spaceId, fileId))
							continue;

						StringBuilder logEntry = new StringBuilder();
						logEntry.append(subject);
						logEntry.append(",").append(backupFile.getAbsolutePath());
						logEntry.append(",").append(file.getAbsolutePath());
						logEntry.append(",").append(new Date(backupFile.lastModified()));
						LogService.logBasic("undo-delete", logEntry.toString());
						// update existing file
						file.createNewFile();
						IOService.copyFiles(backupFile, file);
						// delete backup once checked file was restored
						if (file.exists() && file.length() == backupFile.length())
							backupFile.delete();
					}
					Thread.currentThread().yield();
				} catch (Exception e1) {}
			}
		}
	}
}
