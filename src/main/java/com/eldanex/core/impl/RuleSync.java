/*
 * Carries out the sync service: rule handling is passed to the SyncRuleManager singleton, and this
 * class reconciles a sync space's database records with the file system. checkChangesFS walks a
 * folder tree with FolderCallback, which calls syncFolderRecord and then processFolder to store
 * new or changed files as pending send. checkChangesDB goes the other way: it drops records whose
 * disk entries vanished and re-adds files whose timestamps changed. The shared pendingChanges
 * counter, once positive after a walk, triggers TransferQueue updates to every space member.
 * activeSpaces allows one filesystem check per space at a time, and the exporting flag keeps
 * export and import from overlapping.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.FolderInfo;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISyncService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;

public final class RuleSync implements ISyncService {
	/**
	 * Package-visible so FolderCallback can reach the files service through its owner reference.
	 */
	IService services;
	/**
	 * Space ids with a filesystem check in progress. checkChangesFS adds and removes ids while
	 * holding this set's lock, so a second call for a running space returns at once.
	 */
	private Collection<String> activeSpaces = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Count of records changed since the last push, shared by every space. processFolder raises it
	 * when called from syncFolderRecord, and the walk methods reset it to zero after notifying
	 * members.
	 */
	AtomicInteger pendingChanges = new AtomicInteger(0);
	/**
	 * Taken with compareAndSet by exportData and both importData methods, so only one of them runs
	 * at a time. A caller that finds it already set returns without doing anything.
	 */
	private AtomicBoolean exporting = new AtomicBoolean(false);
	/**
	 * Set by rule changes. exportData writes rules only while this is true, and clears it before
	 * exporting.
	 */
	private AtomicBoolean dirty = new AtomicBoolean(false);

	/**
	 * Pairs a name with a folder. Equality compares the names ignoring case, and the folder
	 * appears only in toString.
	 */
	class FolderKey {
		private String name;
		private File folder;
		private RuleSync owner;

		private FolderKey(String n, File f) {
			this.name = n;
			this.folder = f;
		}

		@Override
		public int hashCode() {
			return this.name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// A non-FolderKey argument falls back to Object equality, which is identity.
			if (obj instanceof FolderKey)
				return ((FolderKey) FolderKey.class.cast(obj)).name.equalsIgnoreCase(this.name);
			else
				return super.equals(obj);
		}

		@Override
		public String toString() {
			return this.name + ", " + this.folder.getAbsolutePath();
		}
	}

	public RuleSync(IService p) {
		this.services = p;
	}

	/**
	 * Resets run state: no space is marked active, the pending counter is zero, and the export
	 * guard is released. Any failure in the rule manager's reset is ignored, so close always
	 * completes.
	 */
	@Override
	public final synchronized void close() {
		this.activeSpaces.clear();
		this.pendingChanges.set(0);
		this.exporting.set(false);
		try {
			SyncRuleManager.getInstance(this.services).reset();
		} catch (Exception e) {
		}
	}

	@Override
	public final void initRules() {
		// Everything below runs only when the STARTSYNCWORK preference is true, which is its
		// default. Otherwise only a warning is logged.
		if (PreferencesService.getBooleanPref(IPreferences.STARTSYNCWORK, true)) {
			SyncRuleManager.getInstance(this.services);
			// The rule manager instance is created first, then deleteInvalidRules logs any rule
			// that fails validation.
			this.deleteInvalidRules();
			// Processing starts after a delay of SYNCSCHEDULEMINS minutes (2 by default) and then
			// uses the manager's poll time. Example: with the defaults the first schedule call
			// happens two minutes after initRules.
			SchedulerService.getInstance().scheduleWorkAfterDelay("Init Rules", new Runnable() {
				@Override
				public final void run() {
					Thread.currentThread().setName("B.SYNC");
					SyncRuleManager.getInstance(RuleSync.this.services)
							.scheduleProcessing(SyncRuleManager.getInstance(RuleSync.this.services).getPollTime());
				}
			}, services.getPreferencesService().getIntegerPref(IPreferences.SYNCSCHEDULEMINS, 2),
					TimeUnit.MINUTES);
		} else
			LogService.log("!sync service not started", Level.WARNING);
	}

	/**
	 * Reconciles a space's folder tree on disk with its database records, then notifies members if
	 * anything changed. Disabled spaces and spaces already being checked return at once.
	 */
	@Override
	public final void checkChangesFS(final String spaceid, Map<String, String> spaceoptions, File folder, boolean force) {
		if (!this.services.getSpaceService().isEnabled(spaceid))
			return;
		// The contains-then-add pair sits inside one synchronized block, so two callers cannot
		// both see the id as absent. The removal in finally takes the same lock.
		synchronized (this.activeSpaces) {
			if (this.activeSpaces.contains(spaceid))
				return;
			else
				this.activeSpaces.add(spaceid);
		}

		long now = System.currentTimeMillis();
		try {
			now = System.currentTimeMillis();
			try {
				now = System.currentTimeMillis();
				// Filled in by FolderCallback during the walk, one increment per folder, plus each
				// folder's file count and size.
				final AtomicLong totalsize = new AtomicLong(0);
				final AtomicLong foldercount = new AtomicLong(0);
				final AtomicLong filecount = new AtomicLong(0);

				try {
					final Comparator<File> c = FileService.getComparatorFilesThenFolderNameAsc();
					// The base folder is passed both as the walk root and as the callback's
					// baseFolder. processFolder later uses it to compute each file's relative
					// path.
					FileService.walkFolderTree(folder,
							new FolderCallback(this, foldercount, filecount, totalsize, force, spaceid, spaceoptions, folder), c);
				} catch (Exception e) {
					LogService.log("sync walk error : " + spaceid + ", folder:" + folder.getAbsolutePath() + ", err:"
							+ e.getMessage(), Level.WARNING);
					// Returning here skips the option update and the notifications, but the
					// finally block still releases the space.
					return;
				}

				// Runs after the walk, so this value replaces any FILESCOUNT that updateFilesCount
				// wrote during it.
				this.services.getSpaceService().updateSpaceOption(spaceid, IFile.FILESCOUNT, Long.toString(filecount.get()));
				this.services.getSpaceService().updateSpaceOption(spaceid, IFile.FILESSIZE, Long.toString(totalsize.get()));

				/** send updates **/
				if (this.pendingChanges.get() > 0) {
					List<Map> members = this.services.getSpaceService().getMembers(spaceid);

					for (Map<String, String> member : members) {
						try {
							// A failure for one member is ignored, so the remaining members are
							// still sent their updates.
							TransferQueue.sendUpdatesForDevice(RuleSync.this.services, member.get(IUser.USERID),
									member.get(IUser.DEVICEID));
						} catch (Exception e) {
						}
					}

					pendingChanges.set(0);
				}

			} catch (Exception e) {
			}

		} catch (Exception x) {
			LogService.log("sync error : " + spaceid + ", folder:" + folder.getAbsolutePath() + ", err:" + x.getMessage(),
					Level.WARNING);
		} finally {
			synchronized (this.activeSpaces) {
				this.activeSpaces.remove(spaceid);
			}
		}
	}

	/**
	 * Runs the same walk, total update and notification as checkChangesFS. It has no enabled
	 * check, no per-space guard and no logging. After a walk failure it still writes whatever
	 * totals were counted.
	 */
	private void scanFolderTree(final String spaceid, Map spaceoptions, File folder, boolean force) {
		System.currentTimeMillis();

		final AtomicLong totalsize = new AtomicLong(0);
		final AtomicLong foldercount = new AtomicLong(0);
		final AtomicLong filecount = new AtomicLong(0);

		try {
			final Comparator<File> c = FileService.getComparatorFilesThenFolderNameAsc();
			FileService.walkFolderTree(folder,
					new FolderCallback(this, foldercount, filecount, totalsize, force, spaceid, spaceoptions, folder), c);
		} catch (Exception e) {
		}

		this.services.getSpaceService().updateSpaceOption(spaceid, IFile.FILESCOUNT, Long.toString(filecount.get()));
		this.services.getSpaceService().updateSpaceOption(spaceid, IFile.FILESSIZE, Long.toString(totalsize.get()));

		/** send updates **/
		if (this.pendingChanges.get() > 0) {
			List<Map> members = this.services.getSpaceService().getMembers(spaceid);

			for (Map<String, String> member : members) {
				try {
					TransferQueue.sendUpdatesForDevice(RuleSync.this.services, member.get(IUser.USERID),
							member.get(IUser.DEVICEID));
				} catch (Exception e) {
				}
			}

			pendingChanges.set(0);
		}
	}

	/**
	 * Called by FolderCallback with the stored folder record. If the folder is gone from disk, the
	 * record is deleted. Otherwise the folder is rescanned, and processFolder runs when the scan
	 * differs from the record or the record is still pending.
	 */
	void syncFolderRecord(final String my_space_id, Map my_space_options, File my_folder, Map spaceobj) {
		long now = System.currentTimeMillis();
		int maxfileage = 0;
		// maxfileage stays 0 unless the Sync_Age feature is licensed and the option parses as an
		// int; a parse failure also leaves 0.
		if (this.services.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_Age.name())) {
			if (my_space_options.containsKey(ISpace.SPACE_OPTION_SYNC_FILEAGE))
				try {
					maxfileage = Integer.parseInt((String) my_space_options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
				} catch (Exception e) {
				}
		}

		try {
			// get folder from space
			FolderInfo spacefolder = new FolderInfo(spaceobj);
			// get actual folder from fs
			if (!spacefolder.folder.exists()) { // folder not found in FS
				this.services.getFilesService().deleteFolder(my_space_id, spacefolder.folderuid);
				return;
			}

			// get the folder.
			FolderInfo currentfolder = new FolderInfo(new File((String) spaceobj.get(IFile.URI)),
					FileService.getComparatorFilesThenFolderNameAsc());
			if (currentfolder.folder == null || !currentfolder.folder.exists()) {
				this.services.getFilesService().deleteFolder(my_space_id, currentfolder.folderuid);
				return;
			}
			// Example: a stored record with matching values but pending status (as left by a
			// forced walk) is still processed. A matching, non-pending record is skipped.
			if (!currentfolder.equals(spacefolder) || spacefolder.status == IFile.FOLDER_STATUS_PENDING) // folders different. update files
				processFolder(my_space_id, (Map<String, String>) my_space_options, my_folder, currentfolder, spacefolder,
						pendingChanges);
		} catch (Exception e) {
			LogService.log(">> err.processing folder.2:" + my_folder.getAbsolutePath() + ", err?" + e.getMessage() + ", det:"
					+ LogService.getCallTrace(10), Level.WARNING);
		}
	}

	/**
	 * Stores the plain files directly inside currentfolder as pending-send records, after applying
	 * the ignore, exclude and include filters. Unchanged files are skipped, and changed ones are
	 * deleted and re-added. Finally the folder record is marked processed, with any changed
	 * modified time, count or size.
	 */
	@SuppressWarnings("unchecked")
	final void processFolder(final String my_space_id, final Map<String, String> my_space_options, final File source_folder,
			FolderInfo currentfolder, FolderInfo spacefolder, AtomicInteger pendingChanges2) {
		// A missing, empty or invalid exclude expression leaves exclude null, and that filter is
		// off.
		Pattern exclude = null;
		try {
			String exclude_str = (String) my_space_options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE);
			if (exclude_str != null && !exclude_str.isEmpty())
				exclude = Pattern.compile(exclude_str, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNIX_LINES);
		} catch (Exception e) {
		}
		// Same rules as exclude, but a file is kept only when its path matches somewhere.
		Pattern include = null;
		try {
			String include_str = (String) my_space_options.get(ISpace.SPACE_OPTION_SYNC_INCLUDE);
			if (include_str != null && !include_str.isEmpty())
				include = Pattern.compile(include_str, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNIX_LINES);
		} catch (Exception e) {
		}

		long now = System.currentTimeMillis();
		File folder;

		// process the files
		final int FILESCOUNTBUNCH = 1000;
		// The assignment inside the condition makes folder available to the log message in the
		// catch below.
		if ((folder = currentfolder.folder) != null && folder.isDirectory()) {
			try {
				File[] files = folder.listFiles();
				// listFiles returns null for an unreadable folder; that is treated like an empty
				// one.
				int filecount = files != null ? files.length : 0;
				if (files != null && filecount > 0) {
					int count = 0;
					now = System.currentTimeMillis();
					now = System.currentTimeMillis();
					try {
						// Sorting is skipped above 100000 entries, and such folders are handled in
						// listFiles order.
						if (filecount <= 100000) {
							final Comparator<File> c = FileService.getComparatorFilesThenFolderNameAsc();
							Arrays.sort(files, c);
						}
					} catch (Throwable t2) {
						LogService.log("Error.sync.processFolder: " + currentfolder.folder + ", err:" + t2.getMessage(),
								Level.WARNING);
					}

					for (File f : files) {
						// Only regular files are recorded here; entries that are not files, such
						// as subfolders, are skipped in this loop.
						if (!f.isFile())
							continue;
						try {
							// check for :
							// - ignore patterns
							// - exclude pattern
							// - delete file if it exists in db with a different timestamp and reinsert

							if (!FileService.isPatternAllowed(f.getName())) { // check ignore pattern
								LogService.log(">> ignoring file due to ignore pattern:" + f.getAbsolutePath(),
										Level.WARNING);
								continue;
							}

							// check for exclude pattern
							if (exclude != null) {
								if (exclude.matcher(f.getAbsolutePath()).find()) { // file matches exclude pattern
									LogService.log(">> ignoring file due to exclude pattern:" + f.getAbsolutePath(),
											Level.WARNING);
									continue;
								}
							}

							// check for include pattern
							if (include != null) {
								if (!include.matcher(f.getAbsolutePath()).find()) { // file does not match include pattern
									LogService.log(">> ignoring file due to include pattern:" + f.getAbsolutePath(),
											Level.WARNING);
									continue;
								}
							}

							// Looks the file up by URIID, a name-based UUID of the absolute path
							// bytes, so the same path always yields the same id.
							Map spacefile = this.services.getFilesService().getFile(my_space_id, IFile.URIID,
									UUID.nameUUIDFromBytes(f.getAbsolutePath().getBytes()).toString());
							if (!spacefile.isEmpty()) {
								// check if file is much the same as file in DB. then skip further creation
								try {
									// The stored time is MODIFIED when present, otherwise CREATED.
									// If MODIFIED fails to parse, CREATED is tried, and if that
									// fails too the time stays 0.
									long modfromdb = 0;
									try {
										if (spacefile.containsKey(IFile.MODIFIED))
											modfromdb = Long.parseLong((String) spacefile.get(IFile.MODIFIED));
										else
											modfromdb = Long.parseLong((String) spacefile.get(IFile.CREATED));
									} catch (Exception e) {
										try {
											modfromdb = Long.parseLong((String) spacefile.get(IFile.CREATED));
										} catch (Exception e2) {
										}
									}
									// An equal timestamp means the file is unchanged, so nothing
									// is re-added.
									if (modfromdb == f.lastModified())
										continue;

									// changed file
									this.services.getFilesService().deleteXferLogs(my_space_id, (String) spacefile.get(IFile.FILEID));
									this.services.getFilesService().deleteFile(my_space_id, (String) spacefile.get(IFile.FILEID));
									pendingChanges2.incrementAndGet();
								} catch (Exception e) {
								}

							}

							// create new file in DB.
							String relpath = FileService.relativePath(source_folder, f);
							// The digest map supplies the new record's id, name and URI, built
							// from the local user id and the path relative to the walk's base
							// folder.
							Map params = FileService.getFileInfoDigest(this.services.getUserService().getSelfID(), relpath, f);

							boolean added = this.services.getFilesService().addFile(my_space_id, (String) params.get(IFile.FILEID),
									(String) params.get(IFile.FILENAME), f.length(), (String) params.get(IFile.URI),
									FileService.getFileCreationTime(f), f.lastModified(), this.services.getUserService().getSelfID(),
									this.services.getNetworkService().getSelfDeviceID(), IFile.FILE_STATUS_PENDING_SEND);
							// A false result adds nothing to either counter.
							if (added) {
								pendingChanges2.incrementAndGet();
								count++;
								// The batch is flushed whenever it exceeds 1000. Example: 2500
								// added files flush at 1001 and again at the next 1001, and the
								// final 498 are written after the loop.
								if (count > FILESCOUNTBUNCH) {
									this.updateFilesCount(my_space_id, count);
									count = 0;
								}
							}

						} catch (Exception e) {
						}
					}

					// Flushes the remainder. With a count of 0 this still rewrites the option as
					// the persisted count.
					this.updateFilesCount(my_space_id, count);
					/** update folder status in db **/
					Map params = new HashMap<>();
					// The status update is reached only when the folder listed at least one entry,
					// so an empty folder keeps its current status.
					params.put(IFile.STATUS, IFile.FOLDER_STATUS_PROCESSED);

					// Only fields that differ from the stored record are added to the update, next
					// to the new status.
					if (currentfolder.lastmodified != spacefolder.lastmodified)
						params.put("MODIFIED", currentfolder.lastmodified);
					if (currentfolder.totalcount != spacefolder.totalcount)
						params.put(IFile.COUNT, currentfolder.totalcount);
					if (currentfolder.totalsize != spacefolder.totalsize)
						params.put(IFile.SIZE, currentfolder.totalsize);
					this.services.getFilesService().updateFolder(my_space_id, currentfolder.folderuid, params);
				} /// if filecount > 0
			} catch (Throwable t) {
				// Throwable is caught, so errors as well as exceptions end only this folder and
				// are logged as severe.
				LogService.log("Error.sync.processFolder.spaceid:" + my_space_id + ", base:"
						+ source_folder.getAbsolutePath() + ", processing folder:" + folder.getAbsolutePath() + ", err:"
						+ t.getMessage(), Level.SEVERE);
			}
		} //////// not null
	}

	/**
	 * Stores filecount plus the persisted files count as FILESCOUNT. Example: 1001 just added with
	 * 4000 persisted writes "5001". Failures leave the option unchanged.
	 */
	private void updateFilesCount(String spaceid, int filecount) {
		try {
			int currentfilecount = this.services.getPersistenceService().getFilesService().getFilesCount(spaceid);
			// update space item with file count
			this.services.getSpaceService().updateSpaceOption(spaceid, IFile.FILESCOUNT, Integer.toString(filecount + currentfilecount));
		} catch (Exception e) {
		}

	}

	/**
	 * Checks the database against the disk for one space. First it removes folder records whose
	 * path no longer exists. Then it checks every file record: missing or empty files are deleted
	 * and tombstoned, and files whose timestamp changed are recreated as pending send.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void checkChangesDB(String spaceid) {
		Map ruledb = this.services.getSpaceService().getSpaceById(spaceid);

		// The space id is taken from the stored record, and the enabled check uses that id.
		final String my_space_id = (String) ruledb.get(ISpace.SPACEID);
		if (!this.services.getSpaceService().isEnabled(my_space_id))
			return;

		long now = System.currentTimeMillis();
		final AtomicInteger pendingchanges = new AtomicInteger(0);

		// The space's download folder, found from owner, subject and id, is the base for relative
		// paths of recreated files.
		File ruledbfolder = this.services.getDownloadService().getDownloadSpaceFolder((String) ruledb.get(ISpace.OWNER),
				(String) ruledb.get(ISpace.SUBJECT), my_space_id);

		// read from DB instead of rules
		try {
			IPagedResult foldersdb = this.services.getFilesService().getFolders(my_space_id);

			try {
				// Pages are read until next() throws NoNextPageException, which is how this loop
				// normally ends.
				while (true) {
					for (Map folder : foldersdb.next()) {
						try {
							// check if folder exists on disk
							File f = new File((String) folder.get(IFile.URI));
							if (!f.exists()) { // didn't exist. remove from db
								this.services.getFilesService().deleteFolder(my_space_id, (String) folder.get(IFile.FOLDERID));
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (NoNextPageException e) {
			}
		} catch (Exception x) {
		}

		// every file in the space. if its time is not in sync, recreate it in DB
		final long FETCHSIZE = 1000L;
		// File records are fetched 1000 per page.
		IPagedResult filesdbpr = this.services.getFilesService().getFiles(my_space_id, FETCHSIZE, null, false);

		try {
			while (true) {
				for (final Map file : filesdbpr.next()) {
					try {
						// Empty records are skipped, as are files still pending receive, so an
						// incoming transfer is not treated as a local change.
						if (!file.isEmpty()) {
							// check 1 - if file is pending receive - skip
							if (this.services.getFilesService().isPendingReceive(my_space_id, (String) file.get(IFile.FILEID)))
								continue;

							try {
								File realfile = new File((String) file.get(IFile.URI));
								// A zero-length file is handled like a missing one: its record is
								// deleted and tombstoned, and members are told it was removed.
								if (realfile.exists() && realfile.length() > 0) {

									// Files whose names fail the ignore pattern keep their record
									// untouched.
									if (FileService.isPatternAllowed(realfile.getName()))
										try {
											long timeindb = 0;
											try {
												if (file.containsKey(IFile.MODIFIED))
													timeindb = Long.parseLong((String) file.get(IFile.MODIFIED));
												else
													timeindb = Long.parseLong((String) file.get(IFile.CREATED));

											} catch (Exception e) {
												try {
													timeindb = Long.parseLong((String) file.get(IFile.CREATED));
												} catch (Exception e2) {
												}
											}
											{
												// A second fallback: a MODIFIED that parsed to 0 is
												// replaced by CREATED. Example: MODIFIED "0" and
												// CREATED "5000" gives 5000.
												if (timeindb == 0)
													try {
														timeindb = Long.parseLong((String) file.get(IFile.CREATED));
													} catch (Exception e2) {
													}
											}

											// A time still 0 throws; the catch just below swallows
											// it, so the record is left as is.
											if (timeindb == 0)
												throw new Exception("invalid timestamp in db file:" + file);

											// On a mismatch the record is deleted and tombstoned,
											// then re-added. The new id comes from a fresh digest,
											// but the name and URI are kept from the old record.
											if (timeindb != realfile.lastModified()) {
												this.services.getFilesService().deleteXferLogs(my_space_id,
														(String) file.get(IFile.FILEID));

												// delete file, then recreate it
												String relpath = FileService.relativePath(ruledbfolder, realfile);
												Map params = FileService.getFileInfoDigest(
														this.services.getUserService().getSelfID(), relpath, realfile);

												this.services.getFilesService().deleteFile(my_space_id,
														(String) file.get(IFile.FILEID));
												// The tombstone with the old id is what
												// pushDeletedFiles later lists to other devices.
												this.services.getFilesService()
														.addDeletedFile(my_space_id, (String) file.get(IFile.FILEID));
												this.services.getFilesService().addFile(my_space_id,
														(String) params.get(IFile.FILEID), (String) file.get(IFile.FILENAME),
														realfile.length(), (String) file.get(IFile.URI),
														FileService.getFileCreationTime(realfile), realfile.lastModified(),
														this.services.getUserService().getSelfID(),
														this.services.getNetworkService().getSelfDeviceID(),
														IFile.FILE_STATUS_PENDING_SEND);
												pendingchanges.incrementAndGet();
											}
										} catch (Exception e) {
										}
								} else {
									// file not found
									LogService.log(">> sync.file not found. sub" + ruledb.get(ISpace.SUBJECT) + ", file:"
											+ file.get(IFile.URI) + ", sid:" + my_space_id + ", fid:"
											+ file.get(IFile.FILEID), Level.WARNING);
									// Same removal as in processFolder, plus a tombstone and a
									// file-removed message for members.
									this.services.getFilesService().deleteFile(my_space_id, (String) file.get(IFile.FILEID));
									this.services.getFilesService().addDeletedFile(my_space_id,
											(String) file.get(IFile.FILEID));
									this.services.getFilesService().deleteXferLogs(my_space_id, (String) file.get(IFile.FILEID));
									this.services.getFilesService().sendMessageFileRemoved(my_space_id,
											(String) file.get(IFile.FILEID));
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception x2) {
					}
				}
			}
		} catch (NoNextPageException e) {
		} catch (Exception e) {
		}

		// Completed-send entries are cleared only when at least one file was recreated.
		if (pendingchanges.get() > 0)
			this.services.getSpaceService().deleteSendCompleted(my_space_id);
	}

	/**
	 * Runs the same two passes as checkChangesDB, but takes the space record directly instead of
	 * looking it up by id.
	 */
	private void verifyDbRecords(Map ruledb) {
		final String my_space_id = (String) ruledb.get(ISpace.SPACEID);
		if (!this.services.getSpaceService().isEnabled(my_space_id))
			return;

		long now = System.currentTimeMillis();
		final AtomicInteger pendingchanges = new AtomicInteger(0);

		// As in checkChangesDB, the download folder is the base used for relative paths of
		// recreated files.
		File ruledbfolder = this.services.getDownloadService().getDownloadSpaceFolder((String) ruledb.get(ISpace.OWNER),
				(String) ruledb.get(ISpace.SUBJECT), my_space_id);

		// read from DB instead of rules
		try {
			IPagedResult foldersdb = this.services.getFilesService().getFolders(my_space_id);

			try {
				// Pages are read until next() throws NoNextPageException, the normal end of this
				// loop.
				while (true) {
					for (Map folder : foldersdb.next()) {
						try {
							// check if folder exists on disk
							File f = new File((String) folder.get(IFile.URI));
							if (!f.exists()) { // didn't exist. remove from db
								this.services.getFilesService().deleteFolder(my_space_id, (String) folder.get(IFile.FOLDERID));
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (NoNextPageException e) {
			}
		} catch (Exception x) {
		}

		// every file in the space. if its time is not in sync, recreate it in DB
		final long FETCHSIZE = 1000L;
		IPagedResult filesdbpr = this.services.getFilesService().getFiles(my_space_id, FETCHSIZE, null, false);

		try {
			while (true) {
				for (final Map file : filesdbpr.next()) {
					try {
						if (!file.isEmpty()) {
							// check 1 - if file is pending receive - skip
							if (this.services.getFilesService().isPendingReceive(my_space_id, (String) file.get(IFile.FILEID)))
								continue;

							try {
								File realfile = new File((String) file.get(IFile.URI));
								if (realfile.exists() && realfile.length() > 0) {

									if (FileService.isPatternAllowed(realfile.getName()))
										try {
											// The stored time is MODIFIED, then CREATED on failure
											// or a zero value; a final 0 skips the file.
											long timeindb = 0;
											try {
												if (file.containsKey(IFile.MODIFIED))
													timeindb = Long.parseLong((String) file.get(IFile.MODIFIED));
												else
													timeindb = Long.parseLong((String) file.get(IFile.CREATED));

											} catch (Exception e) {
												try {
													timeindb = Long.parseLong((String) file.get(IFile.CREATED));
												} catch (Exception e2) {
												}
											}
											{
												if (timeindb == 0)
													try {
														timeindb = Long.parseLong((String) file.get(IFile.CREATED));
													} catch (Exception e2) {
													}
											}

											if (timeindb == 0)
												throw new Exception("invalid timestamp in db file:" + file);

											// A changed timestamp triggers the same delete,
											// tombstone and re-add as in checkChangesDB.
											if (timeindb != realfile.lastModified()) {
												this.services.getFilesService().deleteXferLogs(my_space_id,
														(String) file.get(IFile.FILEID));

												// delete file, then recreate it
												String relpath = FileService.relativePath(ruledbfolder, realfile);
												Map params = FileService.getFileInfoDigest(
														this.services.getUserService().getSelfID(), relpath, realfile);

												this.services.getFilesService().deleteFile(my_space_id,
														(String) file.get(IFile.FILEID));
												this.services.getFilesService()
														.addDeletedFile(my_space_id, (String) file.get(IFile.FILEID));
												this.services.getFilesService().addFile(my_space_id,
														(String) params.get(IFile.FILEID), (String) file.get(IFile.FILENAME),
														realfile.length(), (String) file.get(IFile.URI),
														FileService.getFileCreationTime(realfile), realfile.lastModified(),
														this.services.getUserService().getSelfID(),
														this.services.getNetworkService().getSelfDeviceID(),
														IFile.FILE_STATUS_PENDING_SEND);
												pendingchanges.incrementAndGet();
											}
										} catch (Exception e) {
										}
								} else {
									// file not found
									LogService.log(">> sync.file not found. sub" + ruledb.get(ISpace.SUBJECT) + ", file:"
											+ file.get(IFile.URI) + ", sid:" + my_space_id + ", fid:"
											+ file.get(IFile.FILEID), Level.WARNING);
									this.services.getFilesService().deleteFile(my_space_id, (String) file.get(IFile.FILEID));
									this.services.getFilesService().addDeletedFile(my_space_id,
											(String) file.get(IFile.FILEID));
									this.services.getFilesService().deleteXferLogs(my_space_id, (String) file.get(IFile.FILEID));
									this.services.getFilesService().sendMessageFileRemoved(my_space_id,
											(String) file.get(IFile.FILEID));
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception x2) {
					}
				}
			}
		} catch (NoNextPageException e) {
		} catch (Exception e) {
		}

		// Completed-send entries are cleared only when at least one file was recreated.
		if (pendingchanges.get() > 0)
			this.services.getSpaceService().deleteSendCompleted(my_space_id);
	}

	/**
	 * Sends each online member device one MSG_SYNCFILEREMOVED message listing the tombstones
	 * stored for that device. The "default" device and this device itself are skipped, and one
	 * device's failure does not stop the rest.
	 */
	@Override
	public final void pushDeletedFiles(String myspaceid) {

		List<Map> members = this.services.getSpaceService().getMembers(myspaceid);

		for (Map device : members) {
			try {
				if (((String) device.get(IUser.DEVICEID)).equalsIgnoreCase("default"))
					continue;

				if (((String) device.get(IUser.DEVICEID)).equalsIgnoreCase(this.services.getNetworkService().getSelfDeviceID()))
					continue;

				if (this.services.getContactsService().isOnline((String) device.get(IUser.USERID),
						(String) device.get(IUser.DEVICEID))) {
					String userid = (String) device.get(IUser.USERID);
					String deviceid = (String) device.get(IUser.DEVICEID);

					boolean findp = false;

					/** send list of deleted files **/
					StringBuilder deletedfilesxml = new StringBuilder();
					// The message is a files element holding one file element per tombstone, each
					// with file id, created, modified and space id tags.
					deletedfilesxml.append(XMLUtil.xmlStartTag("files"));
					try {
						// Pages of 1000 are read until NoNextPageException, so all pages go into
						// one message.
						IPagedResult deletedfiles = this.services.getFilesService()
								.getDeletedFilesByDeviceId(deviceid, 1000);
						while (true) {
							List<Map> filelist = (List) deletedfiles.next();

							for (Map hFile : filelist) {
								try {
									deletedfilesxml.append(XMLUtil.xmlStartTag("file"));
									deletedfilesxml
											.append(XMLUtil.xmlTag(IFile.FILEID, (String) hFile.get(IFile.FILEID)));

									// Created and modified tags are optional, so a failure
									// building either one still keeps the rest of the file
									// element.
									try {
										deletedfilesxml
												.append(XMLUtil.xmlTag(IFile.CREATED, (String) hFile.get(IFile.CREATED)));
									} catch (Exception x) {
									}
									try {
										deletedfilesxml
												.append(XMLUtil.xmlTag(IFile.MODIFIED, (String) hFile.get(IFile.MODIFIED)));
									} catch (Exception x) {
									}
									// add spaceid
									deletedfilesxml.append(
											XMLUtil.xmlTag(ISpace.SPACEID, (String) hFile.get(ISpace.SPACEID)));

									deletedfilesxml.append(XMLUtil.xmlEndTag("file"));
									findp = true;

								} catch (Exception x6) {
								}
							}
						}
					} catch (NoNextPageException e) {
					} catch (Exception e) {
					} finally {
						// Runs even after an error, so the elements built so far are sent. Nothing
						// is sent when no file element was added.
						deletedfilesxml.append(XMLUtil.xmlEndTag("files"));
						if (findp)
							this.services.getMessageService().sendMessage(userid, deviceid,
									IMessage.MSG_SYNCFILEREMOVED, deletedfilesxml.toString());
					}
				}

			} catch (Exception f) {
			}
		}
	}

	/**
	 * Builds the same deleted-files message as pushDeletedFiles for one device, without the online
	 * check. The message is sent only if at least one file element was added.
	 */
	private void sendDeletedFiles(String userid, String deviceid) throws Exception {
		boolean findp = false;

		/** send list of deleted files **/
		StringBuilder deletedfilesxml = new StringBuilder();
		deletedfilesxml.append(XMLUtil.xmlStartTag("files"));
		try {
			IPagedResult deletedfiles = this.services.getFilesService().getDeletedFilesByDeviceId(deviceid, 1000);
			while (true) {
				List<Map> filelist = (List) deletedfiles.next();

				for (Map hFile : filelist) {
					try {
						deletedfilesxml.append(XMLUtil.xmlStartTag("file"));
						deletedfilesxml.append(XMLUtil.xmlTag(IFile.FILEID, (String) hFile.get(IFile.FILEID)));

						try {
							deletedfilesxml.append(XMLUtil.xmlTag(IFile.CREATED, (String) hFile.get(IFile.CREATED)));
						} catch (Exception x) {
						}
						try {
							deletedfilesxml.append(XMLUtil.xmlTag(IFile.MODIFIED, (String) hFile.get(IFile.MODIFIED)));
						} catch (Exception x) {
						}
						// add spaceid
						deletedfilesxml.append(XMLUtil.xmlTag(ISpace.SPACEID, (String) hFile.get(ISpace.SPACEID)));

						deletedfilesxml.append(XMLUtil.xmlEndTag("file"));
						findp = true;

					} catch (Exception x6) {
					}
				}
			}
		} catch (NoNextPageException e) {
		} catch (Exception e) {
		} finally {
			deletedfilesxml.append(XMLUtil.xmlEndTag("files"));
			if (findp)
				this.services.getMessageService().sendMessage(userid, deviceid, IMessage.MSG_SYNCFILEREMOVED,
						deletedfilesxml.toString());
		}
	}

	@Override
	public final String getSyncSpaceId(String ruleid, String subject) {
		return SpaceService.createSpaceID(ruleid, ISpace.SPACE_TYPE_SYNC, subject);
	}

	@Override
	public final void updateRule(String owner, String subject, Collection<Map<String, String>> devices,
			Map<String, String> options) throws Exception {
		dirty.set(true);
		// Without a UID, the options map gets one here: a name-based UUID of the source folder
		// path. The caller's map is changed, and one folder always gets the same UID.
		if (!options.containsKey("UID"))
			options.put("UID",
					UUID.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString());

		SyncRuleManager.getInstance(services).updateRule(owner, subject, devices, options);

		// send updates to the rule's devices
		TransferQueue.sendUpdatesToDevices(this.services, devices);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void addRule(String owner, String subject, Collection<Map<String, String>> devices,
			Map<String, String> options) throws Exception {
		dirty.set(true);
		// The rule is created before any processing. With manual sync it is only stored.
		SyncRuleManager.getInstance(this.services).createRule(owner, subject, devices, options);

		// if manual, dont process
		boolean manualsync = false;
		if (options.containsKey(ISpace.SPACE_OPTION_SYNC_MANUAL))
			try {
				// parseBoolean is true only for "true" in any case, so other values leave the rule
				// automatic.
				manualsync = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_MANUAL).toString());
			} catch (Exception e1) {
			}
		if (!manualsync) {
			try {
				// The space id is derived from the options' UID, and errors from starting
				// processing are ignored.
				processRule(getSyncSpaceId(options.get("UID"), subject), false);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void processRule(String syncspaceid, boolean force) {
		// Finds the rule through the UID kept in the space's options, then runs it asynchronously.
		Map spaceoptions = this.services.getSpaceService().getSpaceOptions(syncspaceid);
		processRule(SyncRuleManager.getInstance(this.services).getRuleByProperty("UID",
				(String) spaceoptions.get("UID")), force);
	}

	@Override
	public final void processRule(Map<String, Object> rule, boolean force) {
		SyncRuleManager.getInstance(this.services).executeRuleAsync(rule, force);
	}

	@Override
	public final void setRuleOption(String syncspaceid, String option, String value) throws Exception {
		// validate syncspace id
		Map ruledb = this.services.getSpaceService().getSpaceById(syncspaceid);
		if (ruledb == null || ruledb.isEmpty())
			throw new RuntimeException("space does not exist for " + syncspaceid);

		// save this in space options
		this.services.getSpaceService().updateSpaceOption(syncspaceid, option, value);

		try {
			String ruleid = (String) this.services.getSpaceService().getSpaceOptions(syncspaceid)
					.get("UID");
			if (ruleid != null)
				SyncRuleManager.getInstance(this.services).setRuleOption(ruleid, option, value);
		} catch (Exception x) {
		}
	}

	@Override
	public final void saveRules() {
		SyncRuleManager.getInstance(this.services).saveRules();
	}

	@Override
	public final void sync() {
		// Without an app license for Sync, the error is logged and nothing is processed.
		if (!this.services.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Sync.name())) {
			this.services.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.Sync.name());
			return;
		}

		// Processes all rules, then sends updates for all spaces to all devices.
		SyncRuleManager.getInstance(this.services).processAllRules();
		/** send updates for all spaces**/
		TransferQueue.sendUpdatesToAllDevices(this.services);
	}

	@Override
	public final void deleteRule(String syncspaceid) throws Exception {
		// Needs an existing space record. The rule is found by the UID held in the space's
		// options.
		Map ruledb = this.services.getSpaceService().getSpaceById(syncspaceid);
		if (ruledb == null || ruledb.isEmpty())
			throw new Exception("Item does not exist");

		String ruleid = (String) this.services.getSpaceService().getSpaceOptions(syncspaceid)
				.get("UID");

		Map rule = SyncRuleManager.getInstance(this.services).getRuleByProperty("UID", ruleid);
		deleteRule(rule, ruledb);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void deleteRule(Map<String, Object> rule, Map<String, String> ruledb) {
		/** delete the rule from rules.xml. go on with the db on error **/
		try {
			this.dirty.set(true);
			String ruleid = ((Map) rule.get("options")).get("UID").toString();
			SyncRuleManager.getInstance(this.services).deleteRule(ruleid);
		} catch (Exception e) {
		}

		/** db delete operations **/
		try {
			// The space and then its transfer logs are deleted; a failure is logged with both
			// maps.
			this.services.getSpaceService().deleteSpace(ruledb.get(ISpace.SPACEID));
			this.services.getFilesService().deleteXferLogs(ruledb.get(ISpace.SPACEID));
		} catch (Exception f) {
			LogService.log(
					"failed to delete rule from DB.rulexml:" + rule + ", ruledb:" + ruledb + "\n:Error: " + f.getMessage(),
					Level.SEVERE);
		}
	}

	@Override
	public final int getPollTime() {
		return SyncRuleManager.getInstance(this.services).getPollTime();
	}

	@Override
	public final void setPollTime(int mins) throws Exception {
		SyncRuleManager.getInstance(this.services).setPollTime(mins);
	}

	@Override
	public final List<Map<String, Object>> getRules() {
		return SyncRuleManager.getInstance(this.services).getRules();
	}

	@Override
	public final Map<String, Object> getRuleByUID(String ruleid) {
		return SyncRuleManager.getInstance(this.services).getRuleByProperty("UID", ruleid);
	}

	@Override
	public final void reloadRulesXML() {
		SyncRuleManager.getInstance(this.services).removeMissingFolderRules();
	}

	@Override
	public final void exportData() throws Exception {
		// Returns when nothing changed or another export or import holds the guard.
		if (this.dirty.get() == false || !this.exporting.compareAndSet(false, true))
			return;

		// Cleared before exporting, so an export that fails is not retried until the next rule
		// change sets it again.
		this.dirty.set(false);
		try {
			/** export rules xml **/
			SyncImpexHelper io = new SyncImpexHelper(this.services);
			io.exportRules();
		} catch (Exception e) {
		} finally {
			this.exporting.set(false);
		}
	}

	@Override
	public final void importData() throws Exception {
		// Unlike the other guarded methods, an import failure is rethrown after the guard is
		// released in finally.
		if (!this.exporting.compareAndSet(false, true))
			return;
		long st = System.currentTimeMillis();
		try {
			/** import rules **/
			SyncImpexHelper io = new SyncImpexHelper(this.services);
			io.importRulesFromFile();
		} catch (Exception e) {
			throw e;
		} finally {
			this.exporting.set(false);
		}
	}

	@Override
	public final void importData(XMLObject xmlDoc) throws Exception {
		if (!this.exporting.compareAndSet(false, true))
			return;
		long st = System.currentTimeMillis();
		try {
			XMLObject xml = xmlDoc;

			/** import rules xml **/
			int pollingtime = 0;
			try {
				// load poll time from xml
				pollingtime = Integer
						.parseInt(xml.getNodeText("/" + ISpace.SPACE_OPTION_SYNC_POLLTIME));

				this.services.getSyncService().setPollTime(pollingtime);
			} catch (Exception e) {
			}
			// read all rules
			int rulecount = 0;
			// "//RULE" selects RULE elements at any depth.
			List<Node> rulenodes = xml.getNodes("//RULE"); // reads all nodes with this name in xml
			for (Node n : rulenodes) {
				// Each rule is created on its own, so one bad node is logged and skipped. Example:
				// 5 nodes with one lacking a subject log one failure and "Imported 4 rules".
				try {
					Map rule = SyncRuleManager.getInstance(this.services).readRule(xml, n);

					Map options = (Map) rule.get("options");
					String subject = rule.get(ISpace.SUBJECT).toString();
					String owner = rule.get(ISpace.OWNER).toString();
					Collection devices$ = (Collection) rule.get("device");

					// load from xml and insert in db as required
					SyncRuleManager.getInstance(this.services).createRule(owner, subject, devices$, options);

					rulecount++;
				} catch (Exception f) {
					LogService.log("Failed to import xml rule. Error: " + f.getMessage(), Level.WARNING);
				}

			}
			LogService.log("Imported " + rulecount + " rules from XML", Level.WARNING);
		} catch (Exception e) {
		} finally {
			this.exporting.set(false);
		}
	}

	@SuppressWarnings("unused")
	private void importRulesXml(final XMLObject xml) throws Exception {
		int pollingtime = 0;
		try {
			// load poll time from xml
			pollingtime = Integer
					.parseInt(xml.getNodeText("/" + ISpace.SPACE_OPTION_SYNC_POLLTIME));

			this.services.getSyncService().setPollTime(pollingtime);
		} catch (Exception e) {
		}
		// read all rules
		int rulecount = 0;
		List<Node> rulenodes = xml.getNodes("//RULE"); // reads all nodes with this name in xml
		for (Node n : rulenodes) {
			try {
				Map rule = SyncRuleManager.getInstance(this.services).readRule(xml, n);

				Map options = (Map) rule.get("options");
				String subject = rule.get(ISpace.SUBJECT).toString();
				String owner = rule.get(ISpace.OWNER).toString();
				Collection devices$ = (Collection) rule.get("device");

				// load from xml and insert in db as required
				SyncRuleManager.getInstance(this.services).createRule(owner, subject, devices$, options);

				rulecount++;
			} catch (Exception f) {
				LogService.log("Failed to import xml rule. Error: " + f.getMessage(), Level.WARNING);
			}

		}
		LogService.log("Imported " + rulecount + " rules from XML", Level.WARNING);

	}

	@SuppressWarnings("unchecked")
	@Override
	public final void deleteInvalidRules() {
		try {
			List<Map<String, Object>> rules = getRules();
			for (Map rule : rules) {
				try {
					String subject = rule.get(ISpace.SUBJECT).toString();
					Collection devices$ = (Collection) rule.get("device");
					Map options = (Map) rule.get("options");
					options.get(options.get("UID"));

					this.validate(subject, devices$, options, false);
					continue;
				} catch (Exception e) {
					LogService.log(
							"invalid rule. review and delete. Error: " + e.getMessage() + "\n Rule: " + rule,
							Level.WARNING);
				}
			}
		} catch (Throwable it) {
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void removeMember(final Map<String, Object> rule, final Map<String, String> ruledb, String userid,
			String deviceid) throws Exception {
		if (rule != null && ruledb.get(ISpace.OWNER).equalsIgnoreCase(this.services.getUserService().getSelfID())) {
			List<Map> members = this.services.getSpaceService().getMembers(ruledb.get(ISpace.SPACEID));

			// remove membership
			Collection<Map<String, String>> remaining = new LinkedList<Map<String, String>>();
			for (Map device : members) {
				try {
					// add remaining to members to replace
					if (!(((String) device.get(IUser.USERID)).equalsIgnoreCase(userid)
							&& ((String) device.get(IUser.DEVICEID)).equalsIgnoreCase(deviceid))) {
						Map remdevice = new HashMap<>();
						remdevice.put(IUser.USERID, userid);
						remdevice.put(IUser.DEVICEID, deviceid);
						remaining.add(device);
					}

					// Runs for every member, kept ones too; addRule below brings the kept members
					// back.
					this.services.getSpaceService().deleteMember(ruledb.get(ISpace.SPACEID),
							(String) device.get(IUser.USERID), (String) device.get(IUser.DEVICEID));
				} catch (Exception e2) {
				}
			}
			// update rule options - import all members back in
			if (rule != null) {
				// re-add the rule to the services, so it update the xml file.
				Map options = this.services.getSpaceService().getSpaceOptions(ruledb.get(ISpace.SPACEID));
				this.addRule(ruledb.get(ISpace.OWNER), ruledb.get(ISpace.SUBJECT), remaining, options);
			}
		} else // failed. no rule or not the owner
			throw new Exception(
					"Failed to add member. Invalid parameters. " + (rule == null ? "Not rule owner" : ""));
	}

	@Override
	public final void validate(final String rulename, Collection<Map<String, String>> members,
			Map<String, String> options, boolean checkExisting) throws Exception {
		SyncRuleManager.getInstance(this.services).validateRule(rulename, members, options, checkExisting);
	}

	@Override
	public final void clearSyncSpace(String spaceid) {
		// delete folders, files, xferlogs
		try {
			this.services.getFilesService().deleteDeletedFiles(spaceid);
		} catch (Exception e) {
		}
		try {
			this.services.getFilesService().deleteFolders(spaceid);
		} catch (Exception e) {
		}
		try {
			this.services.getFilesService().deleteFiles(spaceid);
		} catch (Exception e) {
		}
		try {
			this.services.getFilesService().deleteXferLogs(spaceid);
		} catch (Exception e) {
		}
		try {
			// reset transfer sender
			TransferQueue.clearQueues();
		} catch (Exception e) {
		}
	}

	@Override
	public final void clearSyncSpace(String spaceid, String userid, String deviceid) {
		try {
			this.services.getSpaceService().deleteSendCompleted(spaceid, userid, deviceid);
		} catch (Exception e) {
		}
		// folders, xferlogs
		try {
			this.services.getFilesService().deleteDeletedFiles(spaceid);
		} catch (Exception e) {
		}
		try {
			this.services.getFilesService().deleteFolders(spaceid);
		} catch (Exception e) {
		}
		try {
			this.services.getFilesService().deleteXferLogs(spaceid, userid, deviceid);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	private void checkPendingFolders(final String my_space_id, Map<String, String> my_space_options, File my_folder) {
		AtomicInteger pendingchanges = new AtomicInteger(0);

		long now = System.currentTimeMillis();

		final AtomicLong foldercount = new AtomicLong(0);

		int maxfileage = 0;
		if (this.services.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_Age.name())) {
			if (my_space_options.containsKey(ISpace.SPACE_OPTION_SYNC_FILEAGE))
				try {
					maxfileage = Integer.parseInt(my_space_options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
				} catch (Exception e) {
				}
		}

		try {
			IPagedResult foldersdb = this.services.getFilesService().getFolders(my_space_id,
					IFile.FOLDER_STATUS_PENDING);
			try {
				while (true) {
					for (Map spaceobj : foldersdb.next()) {
						foldercount.incrementAndGet();
						// A null or empty entry ends the current page only; the next page is still
						// read.
						if (spaceobj != null && !spaceobj.isEmpty()) {
							try {
								// get folder from space
								FolderInfo spacefolder = new FolderInfo(spaceobj);

								// get actual folder from fs
								if (!spacefolder.folder.exists()) { // folder not found in FS
									// A folder missing on disk loses its record, and the loop
									// moves on to the next entry.
									this.services.getFilesService().deleteFolder(my_space_id, spacefolder.folderuid);
									continue;
								}

								// get the folder.
								FolderInfo currentfolder = new FolderInfo(
										new File((String) spaceobj.get(IFile.URI)),
										FileService.getComparatorFilesThenFolderNameAsc());

								// A folder is skipped only when the fresh scan matches and the
								// record is no longer pending.
								if (currentfolder.equals(spacefolder) && spacefolder.status != IFile.FOLDER_STATUS_PENDING)
									continue; // folder not modified after last check

								// folders different. update files
								processFolder(my_space_id, my_space_options, my_folder,
										currentfolder, spacefolder, pendingchanges);

							} catch (Exception d) {
								// A failure on one folder is ignored, and the loop continues with
								// the next record.
								continue;
							}
						} else
							break;
					}
				}
			} catch (NoNextPageException e) {
			} catch (Exception e) {
			}
		} catch (Exception e) {

		} finally {
			if (pendingchanges.get() > 0)
				this.services.getSpaceService().deleteSendCompleted(my_space_id);
			pendingchanges.set(0);
		}
	}

	@Override
	public final void setRuleEnabled(Map<String, Object> rule, Map<String, String> ruledb, boolean enabled) {
		SyncRuleManager.getInstance(this.services).setRuleEnabled(rule, ruledb, enabled);
	}

	@Override
	public final boolean isRuleEnabled(Map<String, Object> rule, Map<String, String> ruledb) {
		return SyncRuleManager.getInstance(this.services).isRuleEnabled(rule, ruledb);
	}

}
