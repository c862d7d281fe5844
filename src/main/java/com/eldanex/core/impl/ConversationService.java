/*
 * Scans conversation spaces and, for each one, walks its download folder to find files that are
 * new or whose recorded time no longer matches the file on disk. It files those into a comment
 * space under the conversation and then pushes updates to the conversation's members. It also
 * creates one-to-one conversations, keyed by the two device ids, for files dropped onto a contact.
 * Every call goes through the injected service. The syncing flag keeps sync runs from overlapping.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.core.service.IConversationService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConversationService implements IConversationService {
	
	IService service;

	public ConversationService(IService service) {
		this.service = service;
	}
	
	/**
	 * Guards sync: only one run proceeds at a time, and a call made while another is running
	 * returns at once instead of waiting.
	 */
	private AtomicBoolean syncing = new AtomicBoolean(false);
	@Override
	public final void sync() {
		if (!syncing.compareAndSet(false, true))
			return;

		long t1 = System.currentTimeMillis();
		try {
			Set<Byte> spaceTypes = new HashSet<Byte>();
			spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);
			Set<String> excludeSubSpaces = new HashSet<String>();
			Map<String, String> params = new HashMap<String, String>();
			// Requests conversation-type spaces ordered by MODIFIED, 20 per page, with no parent
			// or extra filter.
			IPagedResult p = service.getSpaceService().getSpacesPagedResult(null,
					spaceTypes, excludeSubSpaces, params,
					ISpace.MODIFIED, false, 20, false);
			List<Map<String, String>> conversationsPage;
			// pages are read until the paged result signals the end by throwing
			do {
				// Any other exception also ends the whole scan, so a conversation whose page fails
				// to load is not reached in this run.
				conversationsPage = p.next();
				for(Map<String, String> conversation : conversationsPage)
					syncDownloadFolder(conversation);
			} while (true);
		} catch (NoNextPageException ne) {
		} catch (Exception e) {
		} finally {
			// Done in finally so the flag is cleared after success, the end of paging or a
			// failure, and the next sync can start.
			syncing.set(false);
		}
	}

	private void processConversation(Map<String, String> conversationMap) {
		syncDownloadFolder(conversationMap);
	}
	
	/**
	 * Collects the changed files of one conversation's download folder, creates or reuses the
	 * comment space for that folder, adds the files to it and notifies the members. Any failure
	 * ends this conversation quietly.
	 */
	private void syncDownloadFolder(
			Map<String, String> conversationMap) {
		
		try {
			final String spaceId = conversationMap.get(ISpace.SPACEID);
			final File downloadSpaceDir = service.getDownloadService()
					.getDownloadSpaceFolder(
							conversationMap.get(ISpace.OWNER),
							conversationMap.get(ISpace.SUBJECT), spaceId);
			// Counts files that pass the age and pattern checks, whether they are queued or not,
			// so the files count is refreshed every 100 such files during a long walk.
			final AtomicInteger count = new AtomicInteger(0);
			Comparator<File> filenameComparator = FileService
					.getComparatorFilesThenFolderNameAsc();
			// Filled by the callback during the walk and read only after walkFileTree returns.
			final List<Map<String, String>> files = new LinkedList<Map<String, String>>();
			ICallback fileTreeCallback = new ICallback() {

				private void addIfChanged(File f) {
					if (f.isFile()) {
						try {
							// A file whose modification time is not at least 1 ms in the past is
							// left for a later run.
							if (System.currentTimeMillis()
									- f.lastModified() < 1)
								return;
							if (!FileService.isPatternAllowed(f.getName()))
								return;
				
							boolean checkFile = false;
							
							// An empty map means this absolute path has no stored entry yet, so
							// the file is new.
							Map<String, String> storedFile = service.getFilesService().getFileFromComments(spaceId, f.getAbsolutePath());
							if(storedFile.isEmpty())
								checkFile = true;
							else {
								// CREATED holds the modification time recorded for the file. For
								// example, stored 1000 against 2500 on disk marks the file as
								// changed, so the old entry is deleted before the new info is
								// queued.
								long createdDate = Long.parseLong(storedFile.get(ISpace.CREATED));
								if(createdDate != f.lastModified()) {
									// stored entry is outdated, replace it
									checkFile = true;
									service.getFilesService().deleteFile(storedFile.get(ISpace.SPACEID), storedFile.get(IFile.FILEID));
								}
							}
							
							if (checkFile) {
								String fileId = FileService.relativePath(downloadSpaceDir, f);
								Map<String, String> fileItem = FileService
										.getFileInfoDigest(fileId, service
												.getUserService().getSelfID(), f);
								files.add(fileItem);
							}
						} catch (Exception e1) {
						}
						
						// An early return above skips this step, so skipped files are not counted,
						// but files that threw an exception still are.
						if(count.incrementAndGet() >= 100) {
							service.getFilesService().updateFilesCount(spaceId);
							count.set(0);
							Thread.currentThread().yield();
						}
					}
				}

				@Override
				public final void handleEvent(Object sender, final Object obj) {
					File f = (File) obj;
					addIfChanged(f);
				}
			};
			// Recursive walk that visits files before folders, each in ascending name order, and
			// hands every entry to the callback.
			FileService.walkFileTree("", downloadSpaceDir, true,
					fileTreeCallback, filenameComparator);
			if (!files.isEmpty()) {
				// The comment space id is built from the conversation id and the folder's absolute
				// path.
				String commentSpaceId = SpaceService.createSpaceID(spaceId,	ISpace.SPACE_TYPE_COMMENT, downloadSpaceDir.getAbsolutePath());
				List<Map<String, String>> members = service.getSpaceService().getMembers(spaceId);
				Map<String, String> options = new HashMap<String, String>();
				String subject = "";
				String detail = "";
				createCommentSpace(spaceId, commentSpaceId, subject,
						detail, members, files);
				TransferQueue.sendUpdatesToDevices(service, members);
			}
			
		} catch (Exception e) { }
	}
	
	/**
	 * Adds a conversation space only while the license allows it. For example, with an allowance
	 * of 5 and 5 existing conversations, a PROBLEM event is published and a RuntimeException is
	 * thrown before anything is added.
	 */
	private String createConversation(String conversationId, String format,
			String source,
			Collection<Map<String, String>> offlineFormatingMembers,
			List<Map<String, String>> validFolders,
			Map<String, String> conversationOptions) throws Exception {
		String conversationID = null;
		
		int allowedConversationCount = service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_CHAT.Chat_Count.name());
		int conversationCount = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_CONVERSATION).size();
		if(conversationCount>=allowedConversationCount) {
			String errMsg = "License allows " + allowedConversationCount + " conversations.";
			EventService.publish(IEvent.EVENT.PROBLEM, errMsg);
			throw new RuntimeException(errMsg);
	    }
		service.getSpaceService().addSpace(null, conversationId, service.getUserService().getSelfID(),
				format, source, offlineFormatingMembers,
				validFolders, conversationOptions, ISpace.SPACE_TYPE_CONVERSATION, new Date().getTime(), true, false);
		conversationID = conversationId;
		return conversationID;
	}

	
	/**
	 * When addSpace reports a new comment space, each member is added to it. Otherwise the
	 * existing space has its send-completed state cleared. In both cases the files, if any, are
	 * added, and the count and timestamp are updated.
	 */
	private void createCommentSpace(String conversationId, String commentSpaceId,
			String subject, String description,
			Collection<Map<String, String>> members, List<Map<String, String>> files) throws Exception {

		boolean addSpaceResul = service.getSpaceService().addSpace(conversationId, commentSpaceId,
				service.getUserService().getSelfID(), subject,
				description, ISpace.SPACE_TYPE_COMMENT, new Date().getTime());
		if (addSpaceResul) {
			Set<String> offlineMembers = new HashSet<String>();
			for (Map<String, String> map : members) {
				try {
					service.getSpaceService()
							.addMember(
									commentSpaceId,
									map.get(IUser.USERID).toLowerCase(
											),
									map.get(IUser.DEVICEID));
				} catch(Exception e) {
				}
				if(!service.getContactsService().isOnline(map.get(IUser.USERID), map.get(IUser.DEVICEID)))
					offlineMembers.add(map.get(IUser.USERID));
			}
		} else {
			// comment space already exists
			// remove sendcompleted
			service.getSpaceService().deleteSendCompleted(commentSpaceId);
		}

		if (!files.isEmpty()) {
			// add files to commentspace
			service.getFilesService().addFiles(commentSpaceId, files, ISpace.SPACE_TYPE_CONVERSATION);
			// set files count
			service.getSpaceService().updateSpaceOption(commentSpaceId, IFile.FILESCOUNT, Integer.toString(files.size()));
			service.getSpaceService().updateSpaceTimeStamp(commentSpaceId);
		}
	}

	/**
	 * Deletes the comment space's files page by page, 1000 per page, until paging throws, then
	 * deletes the comment space itself even if file deletion stopped early.
	 */
	private void removeSpaceFiles(String conversationId, String commentSpaceId,
			boolean selectionAdded) {
		try {
			IPagedResult p = service.getFilesService().getFiles(commentSpaceId, 1000, null, false);
			List<Map<String, String>> filesPage;
			do {
				filesPage = p.next();
				for(Map<String, String> file: filesPage) {
					service.getFilesService().deleteFile(conversationId, file.get(IFile.FILEID));
				}
			} while (true);
		} catch(Exception e) {}
		service.getSpaceService().deleteSpace(commentSpaceId, selectionAdded);
	}
	
	/**
	 * Putting both ids in a TreeSet sorts them, so either device derives the same id. Self "B"
	 * with peer "A" gives "AB" on both sides. Equal ids collapse to one entry.
	 */
	private String getConversationId(String deviceId) {
		TreeSet<String> sortedIds = new TreeSet<String>();
		sortedIds.add(service.getNetworkService().getSelfDeviceID());
		sortedIds.add(deviceId);
		StringBuilder sb = new StringBuilder();
		for(String id: sortedIds)
			sb.append(id);
		return SpaceService.createSpaceID("", ISpace.SPACE_TYPE_CONVERSATION, sb.toString());
	}
	
	private static String conversationTitle(String deviceName) {
		return "Conv with " + deviceName;
	}

	/**
	 * Returns the stored conversation with this device, creating a private one with the device as
	 * its only member when the lookup gives null or an empty map. It re-reads the space after
	 * creating it so callers get the stored form.
	 */
	private Map<String, String> getOrCreateConversation(
			Map<String, String> device) throws Exception {
		String conversationId = this.getConversationId(device.get(IUser.DEVICEID));
		Map<String, String> conversation = service.getSpaceService().getSpaceById(conversationId);
		if(conversation == null || conversation.isEmpty()) {
			List<Map<String, String>> members = new LinkedList<Map<String, String>>();
			members.add(device);
			Map<String, String> options = new HashMap<String, String>();
			options.put(ISpace.SPACE_OPTION_PRIVATECONVERSATION, "true");
			service.getSpaceService().addSpace(null, conversationId, service.getUserService().getSelfID(),
					conversationTitle(device.get(IUser.USERID)), "", members, new LinkedList<Map<String, String>>(),
					options, ISpace.SPACE_TYPE_CONVERSATION, new Date().getTime(), false, false);
			conversation = service.getSpaceService().getSpaceById(conversationId);
		}
		return conversation;
	}

	private void addDroppedFiles(String id, String deviceId, List<File> files) throws Exception {
		addChatDroppedFiles(id, deviceId, files);
	}

	/**
	 * Wraps the recipient as a single member map, ensures the private conversation exists, and
	 * builds its comment space id with an empty path. It then files the dropped files there and
	 * notifies that one member.
	 */
	@Override
	public final void addChatDroppedFiles(String to, String toDeviceID,
			List<File> files) throws Exception {
		Collection<Map<String, String>> members = new LinkedList<Map<String, String>>();
		Map<String, String> e = new HashMap<String, String>();
		e.put(IUser.USERID, to);
		e.put(IUser.DEVICEID, toDeviceID);
		members.add(e);
		Map<String, String> conversation = getOrCreateConversation(e);
		String conversationId = conversation.get(ISpace.SPACEID);
		String commentSpaceId = SpaceService.createSpaceID(conversationId, ISpace.SPACE_TYPE_COMMENT, "");
		List<Map<String, String>> filesInfo = FileService.getFilesInfo(service.getUserService().getSelfID(), files);
		String subject = "";
		String detail = "";
		Map<String, String> options = new HashMap<String, String>();
		createCommentSpace(conversationId, commentSpaceId, subject, detail, members, filesInfo);
		TransferQueue.sendUpdatesToDevices(service, members);
	}
	
	/**
	 * Removes the member from every comment space whose parent is the given space, reading 10 per
	 * page. A space that fails is skipped. It returns once paging reports the end or reading a page
	 * fails.
	 */
	private void removeMemberFromComments(final String spaceId, final String userId, final String deviceId) {
		try {
			Set<Byte> spaceTypes = new HashSet<Byte>();
			spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
			Set<String> excludeSubSpaces = new HashSet<String>();
			Map<String, String> params = new HashMap<String, String>();
			params.put(ISpace.TYPE, Byte.toString(ISpace.SPACE_TYPE_COMMENT));
			params.put(ISpace.PARENTSPACEID, spaceId);
			IPagedResult p = service.getSpaceService()
					.getSpacesPagedResult(null, spaceTypes, excludeSubSpaces, params, null, true, 10, false);
			List<Map<String, String>> spacesPage;
			// a space that fails is skipped; reading stops at the end or when a page cannot be read
			while (true) {
				try {
					do {
						spacesPage = p.next();
						for(Map<String, String> space: spacesPage) {
							String selectedSpaceId = space.get(ISpace.SPACEID);
							try {
							service.getSpaceService().deleteMember(selectedSpaceId, userId, deviceId);
							} catch (Exception e) {}
						}
					} while (true);
				} catch (NoNextPageException ne) {
					return;
				} catch (Exception e) { return; }
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Adds the member to every comment space whose parent is the given space, reading 10 per page.
	 * A space that fails is skipped, and the method returns once paging ends or a page cannot be
	 * read.
	 */
	private void addMemberToComments(final String spaceId, final String userId, final String deviceId) {
		try {
			Set<Byte> spaceTypes = new HashSet<Byte>();
			spaceTypes.add(ISpace.SPACE_TYPE_COMMENT);
			Set<String> excludeSubSpaces = new HashSet<String>();
			Map<String, String> params = new HashMap<String, String>();
			params.put(ISpace.TYPE, Byte.toString(ISpace.SPACE_TYPE_COMMENT));
			params.put(ISpace.PARENTSPACEID, spaceId);
			IPagedResult p = service.getSpaceService()
					.getSpacesPagedResult(null, spaceTypes, excludeSubSpaces, params, null, true, 10, false);
			List<Map<String, String>> spacesPage;
			// a space that fails is skipped; reading stops at the end or when a page cannot be read
			while (true) {
				try {
					do {
						spacesPage = p.next();
						for(Map<String, String> space: spacesPage) {
							String selectedSpaceId = space.get(ISpace.SPACEID);
							try {
							service.getSpaceService().addMember(selectedSpaceId, userId, deviceId);
							} catch (Exception e) {}
						}
					} while (true);
				} catch (NoNextPageException ne) {
					return;
				} catch (Exception e) { return; }
			}
		} catch(Exception e) {}
	}
}
