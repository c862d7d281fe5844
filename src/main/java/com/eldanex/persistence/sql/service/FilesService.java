/*
 * Stores file rows, deleted-file entries, sync-folder rows and per-recipient transfer status by
 * passing calls to two stores: filesTable for file, deleted-file and folder rows, and
 * fileStatusTable for status rows keyed by space, file, user and device. Calls that add or delete
 * files update both stores: adding a file also writes a status row for the owner, and deleting a
 * file or a whole space also removes the matching status rows. The pending-send and
 * pending-receive lists read status rows first. For each one they look up the file row and add the
 * recipient's user and device, plus the space subject and channel for receives. Member join and
 * leave hooks add or remove status rows. A one-time background job in the constructor seeds status
 * rows from pending files already stored.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.core.persistence.IFilesPersistenceService;
import com.eldanex.persistence.sql.file.FileStatusStore;
import com.eldanex.persistence.sql.file.SqlFileStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class FilesService implements IFilesPersistenceService {

	/**
	 * Holds file rows, deleted-file entries and sync-folder rows; the constructor creates it from
	 * the same sqlService and dbService as fileStatusTable.
	 */
	SqlFileStore filesTable;
	ISQLService sqlService;

	IDatabaseService databaseService;
	/**
	 * Holds the status rows used by every pending-send, pending-receive and member-change method
	 * below.
	 */
	FileStatusStore fileStatusTable;

	public FilesService(ISQLService sqlService, IDatabaseService dbService) throws Exception {
		this.sqlService = sqlService;
		this.databaseService = dbService;
		filesTable = new SqlFileStore(sqlService, dbService);
		fileStatusTable = new FileStatusStore(sqlService, dbService);
		// The migration runs on each construction but returns at once after its first run.
		// Exceptions that reach here are only printed, so the service is still built.
		try {
			migrateToFileStatusTable();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Migrate existing files table: copies the pending statuses of existing
	 * files into the file status table, once, on a background thread.
	 */
	private void migrateToFileStatusTable() {
		// Once this flag is true, no later start repeats the copy.
		boolean done = PreferencesService.getBooleanPref("fstmign", false);
		if (done)
			return;

		// The flag is set and saved before the thread starts. The copy is therefore tried only
		// once, even if the thread stops partway or the process exits mid-copy. Rows already
		// inserted stay, and the remainder is not resumed.
		PreferencesService.setPref("fstmign", Boolean.toString(true));
		PreferencesService.save();
		Thread t = new Thread() {
			public void run() {
				try {
					long start = System.currentTimeMillis();
					// The loop goes over every space. Each space's member list is loaded once and
					// reused for all of that space's files.
					Iterator spacesit = sqlService.getSpacesService().getSpaces().iterator();
					while (spacesit.hasNext()) {
						Map spaceMap = (Map) spacesit.next();
						String spaceid = (String) spaceMap.get(ISpace.SPACEID);
						List membersList = sqlService.getMembersService().getMembers(spaceid);

						// Reads pages of 100 files with no order column and the ascending flag
						// false.
						IPagedResult pager = filesTable.listFilesPaged(spaceid, 100, null, false);
						try {

							// The loop has no normal exit. It ends when pager.next() throws
							// NoNextPageException, which the catch below takes to move on to the
							// next space.
							while (true) {
								List<Map> filesList = (List) pager.next();
								Iterator spaceFilesit = filesList.iterator();

								while (spaceFilesit.hasNext()) {

									try {
										Map fileMap = (Map) spaceFilesit.next();
										// STATUS is stored as a string. A missing or non-numeric
										// value throws, and the per-file catch skips that file.
										byte status = Byte.parseByte((String) fileMap.get(IFile.STATUS));
										// Only pending-send and pending-receive files are copied;
										// sent or other states get no status row.
										if (status != IFile.FILE_STATUS_PENDING_SEND
												&& status != IFile.FILE_STATUS_PENDING_RECEIVE)
											continue;

										Iterator memberit = membersList.iterator();
										while (memberit.hasNext()) {
											Map member = (Map) memberit.next();
											String userid = (String) member.get(IUser.USERID);
											String deviceid = (String) member.get(IUser.DEVICEID);
											// Writes one status row per member for each pending
											// file, dated with the file's CREATED value. For
											// example, a pending-send file in a space with 3
											// members gives 3 insertStatus calls with the same
											// file id and status and a different user and device
											// in each.
											fileStatusTable.insertStatus(spaceid,
													(String) fileMap.get(IFile.FILEID), userid, deviceid, status,
													Long.parseLong((String) fileMap.get(IFile.CREATED)));
											// Gives way to other threads after each insert,
											// together with the minimum priority set below, so the
											// copy stays in the background.
											Thread.currentThread().yield();
										}

									} catch (Exception ex) {
									}
								}
							}

						} catch (NoNextPageException nex) {
						}
					}

				} catch (Exception ex) {
					// Reached by failures outside the per-file catch, such as a spaces or members
					// lookup throwing. It ends the migration for all spaces not yet done.
					LogService.log("file status table migration stopped, err:" + ex.getMessage(), Level.SEVERE);
				}
			}
		};
		// The lowest priority keeps the copy behind the application's own threads.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public boolean addFile(String spaceid, String fileid, String name, long size, String path, long uploadDate,
			long buildDate, String owner, String ownerDeviceId, byte status) {
		// Checks the input before anything is written; any failure returns false and leaves both
		// stores untouched.
		try {
			// size, the dates, ownerDeviceId and status are not checked here; an empty path is
			// rejected along with a null one.
			if ((spaceid == null) || (fileid == null) || (name == null) || (owner == null) || (path == null)
					|| (path.isEmpty())) {
				throw new Exception("Invalid data." + "spaceid:" + spaceid + ", fileid:" + fileid + ", name:" + name
						+ ", owner:" + owner);
			}

			// UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
			// Both ids must be UUID strings, and the parsed values serve only as this format
			// check.
			UUID spaceUUID = UUID.fromString(spaceid);
			UUID fileIDUUID = UUID.fromString(fileid);

		} catch (Exception ex) {
			LogService.log(
					"invalid file. cannot add to database" + ":" + name + ", path:" + path + ", err:" + ex.getMessage(),
					Level.SEVERE);

			return false;
		}

		// The file row is written first, and the status row only if the file row was added. Only
		// the file insert decides the return value.
		boolean added = filesTable.insertFile(spaceid, fileid, name, size, path, uploadDate, buildDate, owner, status);
		if (added)
			fileStatusTable.insertStatus(spaceid, fileid, owner, ownerDeviceId, status, buildDate);
		return added;

	}

	@Override
	public void deleteFile(String spaceid, String fileid) {
		// Removes the file row first and then the status rows for that file.
		filesTable.deleteFile(spaceid, fileid);
		fileStatusTable.deleteFileFromAll(spaceid, fileid);
	}

	@Override
	public void deleteFiles(String spaceid) {
		// getNextPendingReceives also calls this to clear files left behind by a space that no
		// longer exists.
		filesTable.deleteAllFiles(spaceid);
		fileStatusTable.deleteSpaceFromAll(spaceid);
	}

	@Override
	public void deletePendingFile(String spaceid, String fileid, String userid, String deviceid, byte statusOption) {

		// Only the status store changes; the file row and its STATUS column stay as they are.
		fileStatusTable.deleteStatusRecordByHash(spaceid, fileid, userid, deviceid, statusOption);

	}

	@Override
	public void deletePendingReceiveFiles() {
		fileStatusTable.clearReceiveTable();
	}

	@Override
	public boolean isPendingSend(String spaceid, String fileid) {
		// The answer comes from the status rows, not from the STATUS column of the file row.
		return fileStatusTable.hasSendBySpace(spaceid, fileid);
	}

	@Override
	public int getFilesCount(String spaceid) {
		return filesTable.countFiles(spaceid);
	}

	@Override
	public List<Map<String, String>> getFiles(String spaceid, String orderBy, boolean removeExt) {
		return filesTable.listFilesOrdered(spaceid, orderBy, removeExt);
	}

	@Override
	public IPagedResult getFiles(String spaceid, long pageCount, String orderby, boolean ascending) {
		return filesTable.listFilesPaged(spaceid, pageCount, orderby, ascending);
	}

	@Override
	public Map<String, String> getFileFromComments(String parentSpaceId, String uri) {
		return filesTable.findFileByUri(parentSpaceId, uri);
	}

	@Override
	public IPagedResult getFilesFromComments(String parentSpaceId, long pageCount, boolean ascending) {
		return filesTable.listFilesInSpaceTree(parentSpaceId, pageCount, ascending);
	}

	@Override
	public Map<String, String> getFile(String spaceid, String fileid, String op) {
		// The arguments pass straight through. findFileByColumn treats its second argument as the
		// column name and its third as the value, as the IFile.FILEID call in getUnsentFiles
		// shows.
		return filesTable.findFileByColumn(spaceid, fileid, op);
	}

	@Override
	public void updateFile(String spaceid, String fileid, String field, String value) {
		filesTable.updateFileField(spaceid, fileid, field, value);
	}

	@Override
	public void addDeletedFile(String spaceid, String uritype, String uri, long date) {
		filesTable.insertDeletedFile(spaceid, uritype, uri, date);

	}

	@Override
	public void deleteDeletedFiles(String spaceid) {
		filesTable.deleteDeletedFilesInSpace(spaceid);
	}

	@Override
	public void deleteDeletedFile(String spaceid, String name, String osfileuri) {
		filesTable.deleteDeletedFile(spaceid, name, osfileuri);
	}

	@Override
	public IPagedResult getDeletedFilesByDeviceId(String myURI, int resultCount) {
		return filesTable.findFileByUserDevice(myURI, resultCount);
	}

	@Override
	public IPagedResult getDeletedFilesBySpaceId(String spaceid, int resultCount) {

		return filesTable.pagedDeletedFilesBySpace(spaceid, resultCount);
	}

	@Override
	public Map<String, String> getDeletedFile(String spaceid, String osfileuri) {
		return filesTable.findDeletedFile(spaceid, osfileuri);
	}

	@Override
	public void addFolder(String spaceid, String folderuri, String foldername, long folderdate, long folder_syncdate,
			long folder_newsyncdate, byte status) {
		filesTable.insertSyncFolder(spaceid, folderuri, foldername, folderdate, folder_syncdate, folder_newsyncdate,
				status);

	}

	@Override
	public void deleteFolders(String spaceid) {
		filesTable.deleteAllSyncFolders(spaceid);
	}

	@Override
	public void deleteFolder(String spaceid, String folderuri) {
		filesTable.deleteSyncFolder(spaceid, folderuri);
	}

	@Override
	public void updateFolder(String spaceid, String foldername, Map<String, Object> props) {
		filesTable.updateSyncFolder(spaceid, foldername, props);
	}

	@Override
	public Map<String, String> getFolder(String spaceid, byte status) {
		return filesTable.findSyncFolderByStatus(spaceid, status);
	}

	@Override
	public IPagedResult getFolders(String spaceid, byte status) {
		return filesTable.pagedSyncFoldersByStatus(spaceid, status);
	}

	@Override
	public IPagedResult getFolders(String spaceid) {
		return filesTable.pagedSyncFolders(spaceid);
	}

	@Override
	public Map<String, String> getFolder(String spaceid, String folderpath) {
		return filesTable.findSyncFolder(spaceid, folderpath);
	}

	@Override
	public List<Map<String, String>> getFoldersByParentURIID(String spaceid, String parent_uri_id) {
		return filesTable.listSyncFoldersByParent(spaceid, parent_uri_id);
	}

	@Override
	public IPagedResult getFilesByParentURIID(String parent_spaceid, String parent_uri_id, int pageCount) {
		return filesTable.pagedFilesByParentUri(parent_spaceid, parent_uri_id, pageCount);
	}

	/*
	 * 
	 * FILES STATUS TABLES METHODS
	 * 
	 */

	@Override
	public IPagedResult getFilesByStatus(String orderby, boolean ascending, String spaceid, byte statusoption,
			long resultsPerPageCount) throws Exception {

		return fileStatusTable.pageRecordsBySpace(orderby, ascending, spaceid, statusoption, resultsPerPageCount);
	}

	@Override
	public IPagedResult getFilesByStatus(String orderby, boolean ascending, byte statusoption, long resultsPerPageCount)
			throws Exception {

		return fileStatusTable.pageStatusRecords(orderby, ascending, statusoption, resultsPerPageCount);
	}

	@Override
	public IPagedResult getFilesByStatus(String spaceid, byte statusoption, String userid, String deviceid,
			long resultsPerPageCount) throws Exception {

		return fileStatusTable.pageRecordsByUserDevice(spaceid, statusoption, userid, deviceid, resultsPerPageCount);
	}

	@Override
	public List<Map<String, String>> getUnsentFiles(String spaceid, String userid, String deviceid, long batchSize) {
		long start = System.currentTimeMillis();

		List<Map<String, String>> unsentFiles = new LinkedList();
		// Status rows come first; each is then joined to its file row below.
		List<Map<String, String>> statusRecords = fileStatusTable.listPendingSendByFileUser(spaceid, userid, deviceid,
				batchSize);

		// A status row whose file row is missing or empty is skipped, and so is any record that
		// throws. The result can therefore be shorter than statusRecords.
		for (Map statusRecord : statusRecords) {
			try {

				// The file is looked up with the space and file ids taken from the status row, not
				// from the spaceid argument.
				Map fileRecord = filesTable.findFileByColumn((String) statusRecord.get(ISpace.SPACEID), IFile.FILEID,
						(String) statusRecord.get(IFile.FILEID));

				if (fileRecord == null || fileRecord.isEmpty()) {
					continue;
				}

				// Copies the recipient's user and device onto the file map, so each entry carries
				// the destination it is pending for.
				fileRecord.put(IUser.USERID, statusRecord.get(IUser.USERID));
				fileRecord.put(IUser.DEVICEID, statusRecord.get(IUser.DEVICEID));
				unsentFiles.add(fileRecord);
				String filename = (String) fileRecord.get(IFile.FILENAME);

			} catch (Exception ex) {
			}
		}

		return unsentFiles;

	}

	@Override
	public List<Map<String, String>> getUnsentFiles(String userid, String deviceid, long batchSize) {
		return fileStatusTable.listPendingSendByUser(userid, deviceid, batchSize);

	}

	/*
	 * Receive specific methods
	 * 
	 */
	@Override
	public List<Map<String, String>> getNextPendingReceives(int channel, String userid, String deviceid, long batchSize,
			String orderby, boolean ascending) {

		long start = System.currentTimeMillis();

		List<Map<String, String>> pendingFiles = new LinkedList();
		// Only status rows are read here; the loop adds the space and file data.
		List<Map<String, String>> statusPendingFiles = fileStatusTable.listReceiveByChannel(channel, userid, deviceid,
				batchSize, orderby, ascending);

		// spaces already looked up, by space id
		Map<String, Map<String, String>> spaceCache = new HashMap();

		for (Map statusPendingRecord : statusPendingFiles) {
			try {

				// A space missing from the cache is loaded through the spaces service and cached
				// only if it exists, so each existing space is looked up once per call.
				Map spaceRecord = spaceCache.get(statusPendingRecord.get(ISpace.SPACEID));
				if (spaceRecord == null || spaceRecord.isEmpty()) {
					spaceRecord = sqlService.getSpacesService().getSpaceById((String) statusPendingRecord.get(ISpace.SPACEID));
					if (spaceRecord.isEmpty()) {
						// space doesnt exist, delete associated files
						deleteFiles((String) statusPendingRecord.get(ISpace.SPACEID));
						continue;

					} else {
						spaceCache.put((String) statusPendingRecord.get(ISpace.SPACEID), spaceRecord);
					}

				}

				// get file from files table
				Map fileRecord = filesTable.findFileByColumn((String) statusPendingRecord.get(ISpace.SPACEID),
						IFile.FILEID, (String) statusPendingRecord.get(IFile.FILEID));

				if (fileRecord == null || fileRecord.isEmpty()) {
					continue;
				}

				// Adds the space subject, recipient user and device, and the status row's channel
				// to the file map before it is returned.
				fileRecord.put(ISpace.SUBJECT, spaceRecord.get(ISpace.SUBJECT));
				fileRecord.put(IUser.USERID, statusPendingRecord.get(IUser.USERID));
				fileRecord.put(IUser.DEVICEID, statusPendingRecord.get(IUser.DEVICEID));
				fileRecord.put(ISpace.SPACE_OPTION_CHANNEL, statusPendingRecord.get(ISpace.SPACE_OPTION_CHANNEL));
				pendingFiles.add(fileRecord);

			} catch (Exception ex) {
			}
		}

		return pendingFiles;
	}

	@Override
	public IPagedResult getNextPendingReceivesPagedResult(int channel, String userid, String deviceid, long size,
			String orderby, boolean ascending) {

		// Unlike getNextPendingReceives, this returns status rows as they are, with no space or
		// file lookup.
		return fileStatusTable.pageReceiveByChannel(channel, userid, deviceid, size, orderby, ascending);
	}

	@Override
	public boolean hasNextPendingReceive(String userid, String deviceid) {
		// This form without a channel checks channel 0.
		return fileStatusTable.existsInChannel(0, userid, deviceid);
	}

	@Override
	public boolean hasNextPendingReceive(String spaceid, String userid, String deviceid) {
		return fileStatusTable.existsInSpaceChannel(spaceid, userid, deviceid);
	}

	@Override
	public boolean hasNextPendingReceive(int channel, String userid, String deviceid) {
		return fileStatusTable.existsInChannel(channel, userid, deviceid);
	}

	/*
	 * File status table methods
	 * 
	 * 
	 */

	/**
	 * Adds files in a space for a newly joined member
	 * 
	 * @param spaceid
	 * @param userid
	 * @param deviceid
	 */
	@Override
	public void handleMemberAdded(String spaceid, String userid, String deviceid) {

		// A device id of "default", in any case, gets no status rows.
		// MembersService.replaceDefaultDeviceWithDeviceID calls this again with the real device id
		// once it is known.
		if (deviceid.equalsIgnoreCase("default")) {
			return;
		}

		// Reads pages of 100 files; the loop ends when pager.next() throws NoNextPageException.
		IPagedResult pager = filesTable.listFilesPaged(spaceid, 100, null, false);

		try {
			while (true) {

				List<Map> filesList = (List) pager.next();
				Iterator spaceFilesit = filesList.iterator();
				while (spaceFilesit.hasNext()) {
					try {
						Map fileMap = (Map) spaceFilesit.next();
						byte status = Byte.parseByte((String) fileMap.get(IFile.STATUS));
						// add existing pending sends or sends as we have to
						// resend if the old device id has been deleted
						if (status != IFile.FILE_STATUS_PENDING_SEND && status != IFile.FILE_STATUS_SENT) {
							continue;
						}

						// Skips files the transfer log already shows as sent to this user and
						// device, so a returning device is not sent them again.
						if (sqlService.getXferLogService().isAlreadyXfered(spaceid, (String) fileMap.get(IFile.FILEID),
								userid, deviceid, IFile.FILE_STATUS_SENT)) {
							continue;
						}

						// The status is copied from the file row. A file marked sent is therefore
						// queued for this device with status FILE_STATUS_SENT, dated with the
						// file's CREATED value. Parse or insert failures skip only that file.
						fileStatusTable.insertStatus(spaceid, (String) fileMap.get(IFile.FILEID), userid, deviceid,
								Byte.parseByte((String) fileMap.get(IFile.STATUS)),
								Long.parseLong((String) fileMap.get(IFile.CREATED)));

					} catch (Exception ex) {
					}

				}
			}
		} catch (NoNextPageException nex) {
		}

	}

	private void handleMembersRemoved(String spaceid) {

		fileStatusTable.deleteSpaceFromAll(spaceid);
	}

	public void handleMemberRemoved(String spaceid, String userid, String deviceid) {

		// As in handleMemberAdded, the "default" device owns no status rows, so there is nothing
		// to remove.
		if (deviceid.equalsIgnoreCase("default")) {
			return;
		}

		fileStatusTable.deleteUserFromAll(spaceid, userid, deviceid);

	}

	public void handleMemberRemoved(String userid, String deviceid) {
		if (deviceid.equalsIgnoreCase("default")) {
			return;
		}

		// Removes this user and device's status rows in every space, not only in one.
		fileStatusTable.deleteUserDeviceFromAll(userid, deviceid);
	}

	@Override
	public void handleFileStatusChanged(String atspaceid, String fileid, String userid, String deviceid, String fileuri,
			long filesize, long filedate, byte newstatus) {

		// update files table
		filesTable.updateFileStatus(atspaceid, fileid, fileuri, filesize, filedate, newstatus);

		// delete existing status record

		fileStatusTable.deleteStatusRecordByHash(atspaceid, fileid, userid, deviceid, newstatus);

	}

	@Override
	public boolean isPendingReceive(String spaceid, String filename) {

		return fileStatusTable.hasReceiveBySpace(spaceid, filename);

	}

	@Override
	public boolean isPendingSend(String filename, String userid, String deviceid) {

		return fileStatusTable.hasSendFile(filename, userid, deviceid);

	}

	@Override
	public IPagedResult getFilesByKeyword(String spaceid, String keyword, long resultsPerPageCount) throws Exception {
		return filesTable.searchFilesByName(spaceid, keyword, resultsPerPageCount);
	}

	@Override
	public boolean hasNextPendingSend(String spaceid, String userid, String deviceid) {
		// Builds the full list of send rows for the user and device only to test whether it is
		// empty.
		return !fileStatusTable.listSendByFileUser(spaceid, userid, deviceid).isEmpty();
	}

}
