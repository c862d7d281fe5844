/*
 * Manages spaces, which are stored items that each have an owner, members (user and device pairs),
 * files and key/value options. Storage is handed to the persistence layer reached through the
 * shared IService, and this class adds validation, license limits, events, usage counts and server
 * notices around it. The full addSpace stores the space row, then its files and size totals, its
 * members and its options. For outgoing types it then posts XML metadata and can email the
 * recipients. The message, link, upload, stream and files creators check their inputs and licenses
 * before they reach that path. Member changes are followed by TransferQueue updates or queue
 * clears, and deletions publish events before and after the store call.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.WebAppsService;
import com.eldanex.core.service.ISpaceService;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no state other than the services handle, so every method reads current data from the
 * persistence layer on each call.
 */
public final class SpaceServiceImpl implements ISpaceService {
	/**
	 * Gives access to every other service: persistence, user, contacts, network, license, message,
	 * files and preferences. The constructor sets it once.
	 */
	IService services;

	public SpaceServiceImpl(IService services) {
		this.services = services;
	}

	/**
	 * Stores only the space row. It raises notifications only when the store reports the space as
	 * added: a NOTIFY event, a timestamp bump on the parent, SPACECHANGED and SPACEADDED events
	 * carrying the type, and a usage count per type. A false return means none of these side
	 * effects ran.
	 */
	@Override
	public final boolean addSpace(String parentspaceid, String spaceid, String owner, String subject, String desc,
			byte type, long timestamp) {
		boolean isAdded = services.getPersistenceService().getSpacesService().addSpace(parentspaceid, spaceid, owner,
				subject, desc, type, timestamp);
		if (isAdded) {
			String from = owner;
			// A NOTIFY is raised only for spaces created by another user that carry a subject or a
			// description. For example, subject Report from a contact with first name Ann gives
			// the title 'Report' from Ann; with no subject the title is Message from Ann.
			if (!from.equalsIgnoreCase(services.getUserService().getSelfID())
					&& ((subject != null && !subject.isEmpty()) || (desc != null && !desc.isEmpty()))) {
				Map<String, String> params = new HashMap<String, String>();
				if (subject != null && !subject.isEmpty())
					params.put(ISpace.SUBJECT,
							"'" + subject + "' from " + services.getContactsService().getFirstName(from));
				else
					params.put(ISpace.SUBJECT, "Message from " + services.getContactsService().getFirstName(from));
				params.put(ISpace.DESCRIPTION, desc);
				EventService.publish(IEvent.EVENT.NOTIFY, params);
			}

			// Touches the parent so that it sorts as recently changed. The files-space, stream and
			// upload creators pass null here, and the message creators pass the new space's own
			// id.
			updateSpaceTimeStamp(parentspaceid);
			EventService.publish(IEvent.EVENT.SPACECHANGED, type);
			EventService.publish(IEvent.EVENT.SPACEADDED, type);
			// Spaces owned by the fixed system owner name, which addSpaceProblem also uses, are
			// left out of usage counting. The counter key is the enum name followed by the type
			// byte, so type 3 gives SPACE_TYPE_COUNT_3.
			if (!owner.equalsIgnoreCase("Corvana"))
				services.getUsageService().addUsage(IUsage.USAGE.SPACE_TYPE_COUNT_.name() + Byte.toString(type), 1);
		}
		return isAdded;
	}

	/**
	 * Throws before anything is stored if spaceid, owner or subject is empty. The space row is
	 * written first so that files, members and options attach to an id that already exists.
	 * Options are written before the email step, which re-reads them through getSpaceOptions.
	 * Returns the spaceid it was given.
	 */
	@Override
	public final String addSpace(String parentspaceid, String spaceid, String owner, String subject, String desc,
			Collection<Map<String, String>> devices, List<Map<String, String>> files,
			Map<String, String> options, byte type, long timestamp, boolean sendEmailNotification,
			boolean sendMesgInEmail) throws Exception {
		String strRet = spaceid;
		if (spaceid == null || spaceid.isEmpty())
			throw new Exception("Invalid spaceid");
		if (owner == null || owner.isEmpty())
			throw new Exception("Invalid owner");
		if (subject == null || subject.isEmpty())
			throw new Exception("Invalid subject");

		// Add space info
		addSpace(parentspaceid, spaceid, owner, subject, desc, type, timestamp);

		if (files != null && !files.isEmpty()) {
			services.getFilesService().addFiles(spaceid, files, type);
			// Conversation and sync spaces do not get the file count and total size options.
			if (type != ISpace.SPACE_TYPE_CONVERSATION && type != ISpace.SPACE_TYPE_SYNC) {
				updateSpaceOption(spaceid, IFile.FILESCOUNT, Integer.toString(files.size()));
				// Adds up the SIZE entry of each file. A missing or non-numeric size adds nothing,
				// so sizes 100, absent and 250 give a total of 350.
				long fileSize = 0;
				try {
					for (Map<String, String> fileInfo : files) {
						try {
							fileSize += Long.parseLong(fileInfo.get(IFile.SIZE));
						} catch (Exception e) {

						}
					}
				} catch (Exception e) {

				}
				updateSpaceOption(spaceid, IFile.TOTALFILESSIZE, Long.toString(fileSize));
			}
		}

		// A set, so a user listed with several devices counts as one recipient id. Ids are
		// lowercased to match the lowercasing that addMember applies.
		Collection<String> userIDs = new HashSet<String>();
		if (devices != null) {
			for (Map<String, String> recp : devices) {
				// Each device entry needs a user id. An empty device id is turned by addMember
				// into the user's default device.
				addMember(spaceid, recp.get(IUser.USERID).toLowerCase(), recp.get(IUser.DEVICEID));
				userIDs.add(recp.get(IUser.USERID).toLowerCase());
			}
		}

		// Add options
		for (String key : options.keySet()) {
			updateSpaceOption(spaceid, key, options.get(key));
		}

		// Only the sent, file upload, stream and conversation types are announced to the server. A
		// failure while posting the metadata is swallowed, so the space stays stored locally.
		if (type == ISpace.SPACE_TYPE_SENT || type == ISpace.SPACE_TYPE_FILEUPLOAD || type == ISpace.SPACE_TYPE_STREAM
				|| type == ISpace.SPACE_TYPE_CONVERSATION) {
			try {
				this.sendSpaceMetadata(spaceid, subject, type, userIDs, devices, files == null ? 0 : files.size(),
						FileService.calculateTotalFileSize(files), options);
			} catch (Exception c) {
			}

			// The email call gets one minute in milliseconds (1 * 60 * 1000) and the options
			// re-read from the store after the updates above.
			if (sendEmailNotification)
				services.getMessageService().sendEmailToRecipients(spaceid, subject, desc, type, userIDs,
						devices, 1 * 60 * 1000, timestamp, this.getSpaceOptions(spaceid), sendMesgInEmail);
		}
		return strRet;
	}

	/**
	 * Creates a sent space with no parent for a batch of dropped files, addressed to the members
	 * of an existing space. The id is a name-based UUID built from
	 * selfDeviceId-parentSpaceId-setName, so the same device dropping a set with the same name
	 * into the same parent gets the same id again.
	 */
	private void addFilesSpace(Map<String, String> parentSpace, List<File> droppedFiles) throws Exception {
		Collection<Map<String, String>> members = services.getSpaceService().getMembers(parentSpace.get(ISpace.SPACEID));
		String name = "Files";
		String spaceName = getFileSetName(droppedFiles, name);
		String spaceID = UUID
				.nameUUIDFromBytes((services.getNetworkService().getSelfDeviceID() + "-" + parentSpace.get(ISpace.SPACEID) + "-" + spaceName)
						.getBytes())
				.toString();
		addSpace(null, spaceID, parentSpace.get(ISpace.OWNER), spaceName, "", members,
				FileService.getFilesInfo(services.getUserService().getSelfID(), droppedFiles), new HashMap<String, String>(),
				ISpace.SPACE_TYPE_SENT, new Date().getTime(), true, false);

	}

	/**
	 * Names the set after the first dropped entry: the entry's own name if it is a directory,
	 * otherwise its parent folder's name. An empty list or a file with no parent throws inside the
	 * try and falls back to the given default. Example: /photos/trip/a.jpg gives trip, and the
	 * directory /photos/trip also gives trip.
	 */
	private static String getFileSetName(List<File> droppedFiles, String name) {
		try {
			File file = droppedFiles.get(0);
			if (file.isDirectory())
				return file.getName();
			return file.getParentFile().getName();
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Creates a stream space owned by the local user after checking the license's playlist limit.
	 * The caller's options map is changed in place to turn on web pickup and the skinny pickup
	 * view. Returns the id it was given.
	 */
	private String addStreamSpace(String spaceID, String subject, String description,
			Collection<Map<String, String>> recipients, Collection<File> droppedFiles, Map<String, String> options)
			throws Exception {
		int intStreamingPlaylistCount = getSpaces(ISpace.SPACE_TYPE_STREAM).size();
		int intAllowedGIFCount = services.getLicenseService()
				.getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_STREAMING.Streaming_PlayListCount.name());

		// Counts every stored stream space whatever its owner, and >= makes the allowance the
		// maximum total. Example: with 3 stream spaces and an allowance of 3, this throws before
		// anything is stored.
		if (intStreamingPlaylistCount >= intAllowedGIFCount)
			throw new Exception(
					"License limit reached. Allowed " + intAllowedGIFCount + ". Used " + intStreamingPlaylistCount + ".");

		options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");
		options.put(ISpace.SPACE_OPTION_WEBPICKUP_SKINNY, "true");

		addSpace(null, spaceID, services.getUserService().getSelfID(), subject, description, recipients,
				FileService.getFilesInfo(services.getUserService().getSelfID(), droppedFiles), options,
				ISpace.SPACE_TYPE_STREAM, new Date().getTime(), true, false);
		return spaceID;
	}

	/**
	 * Creates an upload widget space. It requires a name, checks the widget count limit and the
	 * per-option licenses, and forces web pickup and web drop on in the caller's map. It then
	 * stores the row with the short addSpace, writes the options and announces the space with no
	 * recipients or files. When the store reports the space as new, the short addSpace has already
	 * published SPACECHANGED and SPACEADDED, so listeners get those events again from the two
	 * calls at the end.
	 */
	@Override
	public final void addSpaceFileUpload(String owner, String spaceid, String subject, String desc,
			Map<String, String> options) throws Exception {
		if (subject == null || subject.isEmpty())
			throw new Exception("Name required");
		if (desc == null)
			desc = "";
		int intFileUploadCount = getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD).size();
		int intAllowedFileUploadCount = services.getLicenseService()
				.getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_WidgetCount.name());
		if (intFileUploadCount >= intAllowedFileUploadCount)
			throw new Exception(
					"License limit reached. Allowed " + intAllowedFileUploadCount + ". Used " + intFileUploadCount + ".");
		// Runs before the forced options are added, so only the settings the caller passed are
		// checked.
		validateSpaceFileUpload(options);
		options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");
		options.put(ISpace.SPACE_OPTION_WEBDROP_ALLOW, "true");
		addSpace(null, spaceid, owner, subject, desc, ISpace.SPACE_TYPE_FILEUPLOAD,
				new Date().getTime());
		for (String key : options.keySet()) {
			updateSpaceOption(spaceid, key, options.get(key));
		}

		// Totals are zero because an upload space starts with no files. The SIZE tag is still
		// written, since 0 is not the -1 value that omits it.
		sendSpaceMetadata(spaceid, subject, ISpace.SPACE_TYPE_FILEUPLOAD, new HashSet<String>(),
				new LinkedList<Map<String, String>>(), 0, 0, options);

		EventService.publishNow(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_FILEUPLOAD);
		EventService.publish(IEvent.EVENT.SPACEADDED, ISpace.SPACE_TYPE_FILEUPLOAD);
	}

	/**
	 * Throws on the first option the license does not allow. The order is: a single-file size
	 * limit above 2048, combining uploads, showing the email field, showing the comment field, and
	 * a non-empty password. Options that are absent, not true, or empty pass. A non-numeric size
	 * limit makes Integer.parseInt throw, and the catch passes that exception on to the caller.
	 */
	@Override
	public final void validateSpaceFileUpload(Map<String, String> options) throws Exception {
		try {
			// Example: a limit of 3000 is above 2048 (2 * 1024) and needs the over-limit feature,
			// while 2048 itself passes without any license check.
			if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE)
					&& Integer.parseInt(options.get(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE)) > (2 * 1024)
					&& !services.getLicenseService()
					.getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_SetOver2GBLimit.name()))
				throw new Exception("License does not allow to 'Limit single file size...'");
		} catch (Exception e) {
			throw e;
		}
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS)
					&& options.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS).equalsIgnoreCase("true")
					&& !services.getLicenseService()
					.getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_CombineUploads.name()))
				throw new Exception("License does not allow to 'Combine files'");
		} catch (Exception e) {
			throw e;
		}
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW)
					&& options.get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW).equalsIgnoreCase("true")
					&& !services.getLicenseService()
					.getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_ShowEmail.name()))
				throw new Exception("License does not allow to 'Show email input'");
		} catch (Exception e) {
			throw e;
		}
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW)
					&& options.get(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW).equalsIgnoreCase("true")
					&& !services.getLicenseService()
					.getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_ShowComment.name()))
				throw new Exception("License does not allow to 'Show comment input'");
		} catch (Exception e) {
			throw e;
		}
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_PASSWORD)
					&& options.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD).length() > 0
					&& !services.getLicenseService()
					.getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_Password.name()))
				throw new Exception("License does not allow to 'Set password'");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Overwrites the DESCRIPTION column with the comment, then writes each option. options must
	 * not be null.
	 */
	private void updateSpaceDetails(String spaceId, String comment, Map<String, String> options) throws Exception {
		updateSpace(spaceId, ISpace.DESCRIPTION, comment);

		for (String key : options.keySet()) {
			updateSpaceOption(spaceId, key, options.get(key));
		}
	}

	/**
	 * Same as the owner variant, with the local user as owner.
	 */
	@Override
	public final Map<String, String> addSpaceMessage(String subject, String desc,
			Collection<Map<String, String>> devices, List<Map<String, String>> files, Map<String, String> options)
			throws Exception {
		return addSpaceMessage(services.getUserService().getSelfID(), subject, desc, devices, files, options);
	}

	/**
	 * Creates a sent message space with a random id. It first checks the subject, the pickup
	 * password license, that the recipient list is not empty, and that the files may be sent.
	 * Returns the stored space as read back by id.
	 */
	@Override
	public final Map<String, String> addSpaceMessage(String owner, String subject, String desc,
			Collection<Map<String, String>> devices, List<Map<String, String>> files, Map<String, String> options)
			throws Exception {
		String spaceID = UUID.randomUUID().toString();
		if (desc == null)
			desc = "";

		if (subject == null || subject.isEmpty())
			throw new Exception("Subject required");

		// Check License
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
					&& options.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
					&& !services.getLicenseService().getFeatureAllowedBoolean(
							ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name()))
				throw new Exception("License does not allow to 'Set Password'");
		} catch (Exception e) {
			throw e;
		}

		// devices must not be null; an empty collection is rejected before anything is stored.
		if (devices.isEmpty())
			throw new Exception("Add contacts");

		if (files != null && !files.isEmpty())
			services.getFilesService().validateCanSendFiles(files);

		boolean skipEmails = false;
		try {
			// Boolean.parseBoolean returns false for null, so without SECURE the email carries the
			// message text.
			skipEmails = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SECURE));
		} catch (Exception e) {

		}

		// Recipients are emailed by default; only an explicit EMAILNEWMESSAGE value can turn this
		// off.
		boolean emailMessage = true;
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_EMAILNEWMESSAGE))
				emailMessage = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_EMAILNEWMESSAGE));
		} catch (Exception e) {

		}
		// The new id is passed as its own parent, so the parent timestamp update in the short
		// addSpace touches this space itself.
		addSpace(spaceID, spaceID, owner, subject, desc, devices, files, options, ISpace.SPACE_TYPE_SENT,
				System.currentTimeMillis(), emailMessage, !skipEmails);
		// The members are registered once stored (a "default" device as it was resolved), so their
		// queues can pick up the new space.
		registerDevices(getMembers(spaceID));
		return this.getSpaceById(spaceID);
	}

	/**
	 * Asks TransferQueue to push pending updates to each member device. A failure for one device
	 * is ignored, so the remaining devices are still processed.
	 */
	private void registerDevices(Collection<Map<String, String>> recipients) {
		try {
			for (Map<String, String> recp : recipients) {
				try {
					TransferQueue.sendUpdatesForDevice(services, recp.get(IUser.USERID), recp.get(IUser.DEVICEID));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Rejects an empty space id, then applies the same pickup password license check as
	 * addSpaceMessage.
	 */
	private void checkPickupPassword(String spaceId, Map<String, String> options) throws Exception {
		if (spaceId == null || spaceId.isEmpty())
			throw new Exception("Subject required");
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
					&& options.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
					&& !services.getLicenseService().getFeatureAllowedBoolean(
							ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name()))
				throw new Exception("License does not allow to 'Set Password'");
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Creates a sent space meant for link pickup. It has no recipients and its files come from the
	 * dropped list. Web pickup is turned on unless the caller already set the key, so an explicit
	 * false is kept. Throws when the dropped files produce no file info.
	 */
	@Override
	public final Map<String, String> addSpaceLink(String subject, String desc, List<File> droppedFiles,
			Map<String, String> options) throws Exception {
		String spaceID = UUID.randomUUID().toString();
		if (desc == null)
			desc = "";
		// The default is written into the caller's map before the later checks, so it stays there
		// even if one of those checks throws.
		if (!options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW))
			options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");

		if (subject == null || subject.isEmpty())
			throw new Exception("Subject required");

		// Check License
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
					&& options.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
					&& !services.getLicenseService().getFeatureAllowedBoolean(
							ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name()))
				throw new Exception("License does not allow to 'Set Password'");
		} catch (Exception e) {
			throw e;
		}

		List<Map<String, String>> urlFiles = FileService.getFilesInfo(services.getUserService().getSelfID(),
				droppedFiles);
		if (urlFiles.isEmpty())
			throw new Exception("Add some files");
		services.getFilesService().validateCanSendFiles(urlFiles);
		LinkedList<Map<String, String>> recipients = new LinkedList<Map<String, String>>();
		// The empty recipient list means no members are added and the email step receives no user
		// ids.
		addSpace(spaceID, spaceID, services.getUserService().getSelfID(), subject, desc, recipients, urlFiles,
				options, ISpace.SPACE_TYPE_SENT, System.currentTimeMillis(), true, false);

		return this.getSpaceById(spaceID);
	}

	/**
	 * Same checks as checkPickupPassword: a non-empty id, then the pickup password license.
	 */
	private void checkSpacePassword(String spaceId, Map<String, String> options) throws Exception {
		if (spaceId == null || spaceId.isEmpty())
			throw new Exception("Subject required");

		try {
			if (options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
					&& options.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
					&& !services.getLicenseService().getFeatureAllowedBoolean(
							ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name()))
				throw new Exception("License does not allow to 'Set Password'");
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Deletes a stored space locally and then tells the server. Returns quietly when the id is
	 * unknown or the stored row is empty.
	 */
	@Override
	public final void deleteSpace(final String spaceid, final boolean deleteFiles) {
		Map<String, String> space = services.getPersistenceService().getSpacesService().getSpaceById(spaceid);
		if (space == null || space.isEmpty())
			return;
		NetworkService.close();
		final boolean self = space.get(ISpace.OWNER).equalsIgnoreCase(services.getUserService().getSelfID());
		deleteSpace(spaceid);
		// The type is read from the row fetched before deletion, because the stored row is gone
		// after deleteSpace.
		final byte spaceType = Byte.parseByte(space.get(ISpace.TYPE));
		// The server notice runs on its own thread so the caller does not wait for it. It carries
		// the local user, the space id, and a status: receiver-deleted for received spaces and
		// sender-deleted for every other type. Posting errors are ignored.
		Thread thread = new Thread() {
			@Override
			public void run() {
				StringBuilder xml = new StringBuilder();
				xml.append(XMLUtil.xmlTag(IUser.USERID, services.getUserService().getSelfID()));
				xml.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
				if (spaceType == ISpace.SPACE_TYPE_RECEIVED) {
					xml.append(XMLUtil.xmlTag(ISpace.STATUS, ISpace.SPACE_STATE_RECEIVERDELETED));
				} else {
					xml.append(XMLUtil.xmlTag(ISpace.STATUS, ISpace.SPACE_STATE_SENDERDELETED));
				}
				try {
					services.getMessageService().postXMLMessage("ms", xml.toString());
				} catch (Exception e) {
				}
			}
		};
		thread.start();
	}

	/**
	 * Clears all transfer queues, not only those for this space, then surrounds the store delete
	 * with SPACEDELETED_BEFORE and SPACEDELETED_AFTER events. SPACECHANGED goes out at once
	 * through publishNow, and SPACEDELETED through the normal publish.
	 */
	@Override
	public final void deleteSpace(String spaceid) {
		TransferQueue.clearQueues();
		EventService.publish(IEvent.EVENT.SPACEDELETED_BEFORE, spaceid);
		services.getPersistenceService().getSpacesService().deleteSpace(spaceid);
		EventService.publish(IEvent.EVENT.SPACEDELETED_AFTER, spaceid);
		EventService.publishNow(IEvent.EVENT.SPACECHANGED, spaceid);
		EventService.publish(IEvent.EVENT.SPACEDELETED, spaceid);
	}

	@Override
	public final Map<String, String> getSpaceById(String spaceid) {
		return services.getPersistenceService().getSpacesService().getSpaceById(spaceid);
	}

	/**
	 * Returns -1 when the type cannot be read. This covers a null row, a missing TYPE and a
	 * non-numeric value, because every exception is caught.
	 */
	@Override
	public final byte getSpaceType(String spaceid) {
		try {
			return Byte.parseByte(getSpaceById(spaceid).get(ISpace.TYPE));
		} catch (Exception ce) {
			return -1;
		}
	}

	@Override
	public final List<Map<String, String>> getSpaces(Map<String, String> params, String orderBy, boolean asc,
			boolean searchComments) {
		return services.getPersistenceService().getSpacesService().getSpaces(params, orderBy, asc, searchComments);
	}

	/**
	 * Keeps the spaces of one type whose owner matches, ignoring case. Rows without an owner are
	 * skipped through the caught exception. The order is the one getSpacesByTypes returns.
	 */
	@Override
	public final List<Map<String, String>> getSpaces(String owner, byte type) {
		HashSet<Byte> types = new HashSet<Byte>();
		types.add(type);
		List<Map<String, String>> spaces = new LinkedList<Map<String, String>>();
		for (Map<String, String> space : getSpacesByTypes(types)) {
			try {
				if (space.get(ISpace.OWNER).equalsIgnoreCase(owner))
					spaces.add(space);
			} catch (Exception e) {

			}
		}
		return spaces;
	}

	@Override
	public final List<Map<String, String>> getSpaces(byte type) {
		HashSet<Byte> types = new HashSet<Byte>();
		types.add(type);
		return getSpacesByTypes(types);
	}

	/**
	 * Asks the store for spaces of the given types ordered by MODIFIED, with the ascending flag
	 * set to false.
	 */
	private List<Map<String, String>> getSpacesByTypes(Collection<Byte> types) {
		return services.getPersistenceService().getSpacesService().getSpaces(types, ISpace.MODIFIED, false);
	}

	@Override
	public final List<Map<String, String>> getMembers(String spaceid) {
		return services.getPersistenceService().getMembersService().getMembers(spaceid);
	}

	@Override
	public final List<Map<String, String>> getSpaces(String userid, String deviceid) {
		return services.getPersistenceService().getMembersService().getSpaces(userid, deviceid);
	}

	@Override
	public final List<Map<String, String>> getSpaces(String userid) {
		return services.getPersistenceService().getMembersService().getSpaces(userid);
	}

	@Override
	public final boolean isMember(String spaceid, String userid, String deviceid) {
		return services.getPersistenceService().getMembersService().isMember(spaceid, userid, deviceid);
	}

	/**
	 * Prepares the member before storing it. The user id is lowercased, an empty device id becomes
	 * default, and default is replaced by the contact's default device when one is known. userid
	 * and deviceid must not be null.
	 */
	@Override
	public final void addMember(String spaceid, String userid, String deviceid) {
		if (spaceid != null && !spaceid.isEmpty() && userid != null)
			userid.isEmpty();
		userid = userid.toLowerCase();
		if (deviceid.isEmpty())
			deviceid = "default";

		// The local user's own device is skipped when it is named directly. This check runs before
		// default is resolved.
		if (userid.equalsIgnoreCase(services.getUserService().getSelfID())
				&& deviceid.equalsIgnoreCase(services.getNetworkService().getSelfDeviceID()))
			return;
		Map<String, String> userDevice;
		// Example: ann with default and a known default device d2 is stored as (ann, d2). When no
		// default is known, it stays (ann, default).
		if (deviceid.equalsIgnoreCase("default")) {
			userDevice = services.getContactsService().getDeviceDefaultByUserID(userid);
			if (!userDevice.isEmpty())
				deviceid = userDevice.get(IUser.DEVICEID);
		}
		// The row is inserted only when it is missing, while addMyContact below runs on every
		// call.
		if (!isMember(spaceid, userid, deviceid)) {
			services.getPersistenceService().getMembersService().addMember(spaceid, userid, deviceid);
			// delete the sendcompleted entry for this user device
			// so that it counts when checking whether the space was completely sent
			deleteSendCompleted(spaceid, userid, deviceid);
		}

		services.getContactsService().addMyContact(userid, deviceid);
	}

	/**
	 * Removes every member row, then clears all transfer queues.
	 */
	@Override
	public final void deleteMembers(String spaceid) {
		services.getPersistenceService().getMembersService().deleteMembers(spaceid);
		TransferQueue.clearQueues();
	}

	/**
	 * Removes the member row and its pending send messages, then clears that device's transfer
	 * queue.
	 */
	@Override
	public final void deleteMember(String spaceid, String userid, String deviceid) {
		services.getPersistenceService().getMembersService().deleteMember(spaceid, userid, deviceid);
		services.getPersistenceService().getMessageService().deletePendingSendMessage(spaceid, userid, deviceid);

		TransferQueue.clearQueue(userid, deviceid);
	}

	/**
	 * Records that delivery is complete for one member device. The pending-files check takes no
	 * space id, so files still owed to that device from any space stop the record.
	 */
	@Override
	public final void addSendCompleted(String spaceid, String userid, String deviceid) {
		// skip while files are still pending delivery to this user device
		if (!services.getFilesService().getUnsentFiles(userid, deviceid, 1).isEmpty())
			return;

		Map<String, String> space = this.getSpaceById(spaceid);
		// The space must exist and have a numeric type. Otherwise the exception reaches the caller
		// before anything is recorded.
		byte spaceType = Byte.parseByte(space.get(ISpace.TYPE));
		services.getPersistenceService().getSpacesService().addSendCompleted(spaceid, userid, deviceid);

		// Only sent and stream spaces can send this email, and only when the preference is on (it
		// defaults to false). The email goes to the recipient and to the local user.
		if (spaceType == ISpace.SPACE_TYPE_SENT || spaceType == ISpace.SPACE_TYPE_STREAM) {
			// if email contacts checked in prefs, email them
			if (services.getPreferencesService().getBooleanPref(IPreferences.SENDMESSAGEFULLYSENTEMAIL, false)) {
				Collection<String> recipients = new HashSet<String>();
				recipients.add(userid);
				recipients.add(services.getUserService().getSelfID());
				services.getMessageService().sendEmail(recipients,
						"Message '" + space.get(ISpace.SUBJECT) + "' sent.", "All files in this message have been delivered.");
			}
		}
		// SPACECOMPLETED is published for every recorded completion, whatever the space type.
		Map<String, String> eventValues = new HashMap<String, String>();
		eventValues.put(ISpace.SPACEID, spaceid);
		eventValues.put(IUser.USERID, userid);
		eventValues.put(IUser.DEVICEID, deviceid);
		EventService.publish(IEvent.EVENT.SPACECOMPLETED, eventValues);
	}

	/**
	 * Publishes the same SPACECOMPLETED payload as addSendCompleted, without writing to the store
	 * or checking for pending files.
	 */
	private static void markSendCompleted(String spaceID, String userID, String deviceID) {
		Map<String, String> eventValues = new HashMap<String, String>();
		eventValues.put(ISpace.SPACEID, spaceID);
		eventValues.put(IUser.USERID, userID);
		eventValues.put(IUser.DEVICEID, deviceID);
		EventService.publish(IEvent.EVENT.SPACECOMPLETED, eventValues);
	}

	@Override
	public final void deleteSendCompleted(String spaceid, String userid, String deviceid) {
		services.getPersistenceService().getSpacesService().deleteSendCompleted(spaceid, userid, deviceid);
	}

	/**
	 * Clears completion records one member at a time. Each member then counts as delivered again
	 * only after a new addSendCompleted.
	 */
	@Override
	public final void deleteSendCompleted(String spaceid) {
		for (Map<String, String> member : this.getMembers(spaceid))
			deleteSendCompleted(spaceid, member.get(IUser.USERID), member.get(IUser.DEVICEID));
	}

	/**
	 * A null, empty or default device id becomes the % wildcard passed to the store query.
	 */
	@Override
	public final boolean isSpaceSent(String spaceid, String userid, String deviceid) {
		if (deviceid == null || deviceid.isEmpty() || deviceid.equalsIgnoreCase("default"))
			deviceid = "%";

		boolean sendCompleted = services.getPersistenceService().getSpacesService().isSendCompleted(spaceid, userid,
				deviceid);
		// With no completion row, this compares the user's count of sent transfer log entries with
		// the space's file count and needs a strictly greater count. For example, 3 files need at
		// least 4 sent entries.
		if (!sendCompleted) {
			long files = services.getFilesService().getFilesCount(spaceid);
			sendCompleted = services.getFilesService().getXfersLogsCount(spaceid, userid, deviceid,
					IFile.FILE_STATUS_SENT) > files;
		}
		return sendCompleted;
	}

	/**
	 * Checks the whole space: it counts as sent when the sent log entries across all recipients
	 * reach the total file count. With 0 files, any non-negative log count passes.
	 */
	@Override
	public final boolean isSpaceSent(String spaceid) {
		int totalFiles = services.getFilesService().getFilesCountTotal(spaceid);
		if (services.getFilesService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_SENT) >= totalFiles)
			return true;
		return false;
	}

	/**
	 * Same rule as isSpaceSent, applied to received log entries.
	 */
	@Override
	public final boolean isSpaceReceived(String spaceid) {
		int totalFiles = services.getFilesService().getFilesCountTotal(spaceid);
		if (services.getFilesService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_RECEIVED) >= totalFiles)
			return true;
		return false;

	}

	/**
	 * Builds the XML announcement of a space and posts it with message type en. On a success
	 * status it stores the short UID from the reply as the UID_SHORT option.
	 */
	private void sendSpaceMetadata(String spaceID, String subject, byte spaceType, Collection<String> recipientIDs,
			Collection<Map<String, String>> recipients, int totalFiles, long totalSize, Map<String, String> options)
					throws Exception {
		StringBuilder xml = new StringBuilder();
		xml.append(XMLUtil.xmlTag(IUser.USERID, services.getUserService().getSelfID()));

		try {
			// TO_DEVICES holds user#device pairs, each followed by a comma, so ann/d1 and bob/d2
			// give ann#d1,bob#d2,. A null recipients collection throws inside the try and leaves
			// the tag out.
			StringBuilder toDevices = new StringBuilder();
			for (Map<String, String> recp : recipients) {
				toDevices.append(recp.get(IUser.USERID)).append("#").append(recp.get(IUser.DEVICEID)).append(",");
			}

			xml.append(XMLUtil.xmlTag("TO_DEVICES", toDevices.toString()));
		} catch (Exception e) {

		}
		xml.append(XMLUtil.xmlStartTag(IUser.TO));
		for (String str : recipientIDs)
			xml.append(XMLUtil.xmlTag(IUser.USERID, str));
		xml.append(XMLUtil.xmlEndTag(IUser.TO));
		xml.append(XMLUtil.xmlTag(IUser.FROM, services.getUserService().getSelfID()));
		xml.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject));
		xml.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));
		xml.append(XMLUtil.xmlTag(ISpace.TYPE, Byte.toString(spaceType)));
		xml.append(XMLUtil.xmlTag(IFile.COUNT, Integer.toString(totalFiles)));
		// COUNT and FILESCOUNT both hold the same file count.
		xml.append(XMLUtil.xmlTag(IFile.FILESCOUNT, Integer.toString(totalFiles)));
		// -1 stands for an unknown size and leaves out the SIZE tag.
		if (totalSize != -1)
			xml.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(totalSize)));
		// options must not be null; each entry becomes a tag named after its key.
		xml.append("<options>");
		for (String str : options.keySet()) {
			xml.append(XMLUtil.xmlTag(str, options.get(str)));
		}
		xml.append("</options>");
		xml.append("<data>");
		try {
			xml.append(XMLUtil.xmlTag(IUser.ACCOUNTID, services.getPreferencesService().getPref(IUser.ACCOUNTID, "")));
		} catch (Exception e) {

		}
		xml.append("</data>");
		// A failure while posting reaches the caller; only the reply parsing below is guarded.
		String response = services.getMessageService().postXMLMessage("en", xml.toString());
		// the response is not always a success
		try {
			// A reply that is not XML, or that does not report success, leaves UID_SHORT
			// unchanged.
			XMLObject xo = new XMLObject(response);
			if (xo.getNodeText("/status").equalsIgnoreCase("success")) {
				String uidShort = xo.getNodeText("/space/UID_SHORT");
				if (uidShort != null && !uidShort.isEmpty())
					updateSpaceOption(spaceID, "UID_SHORT", uidShort);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final IPagedResult getSpacesPagedResult(String keyword, Collection<Byte> types,
			Collection<String> folders, Map<String, String> params, String orderBy, boolean asc, int limit,
			boolean searchComments) {
		return services.getPersistenceService().getSpacesService().getSpacesPagedResult(keyword, types, folders,
				params, orderBy, asc, limit, searchComments);
	}

	/**
	 * Fetches the unsent spaces of the given types for a device and returns them in the order
	 * SpaceOrder produces.
	 */
	@Override
	public final List<Map<String, String>> getUnSentSpacesForUser(String userid, String deviceid,
			Collection<Byte> types) {
		List<Map<String, String>> spaces = getUnSentSpaces(userid, deviceid, types);
		SpaceOrder order = new SpaceOrder(services, spaces);
		return order.getSpaces();
	}

	private List<Map<String, String>> getUnSentSpaces(String userID, String deviceID, Collection<Byte> spaceTypes) {
		return services.getPersistenceService().getSpacesService().getUnSentSpacesForUser(userID, deviceID, spaceTypes);
	}

	@Override
	public final void updateSpaceTimeStamp(String spaceid) {
		services.getPersistenceService().getSpacesService().updateSpaceTimeStamp(spaceid);
	}

	@Override
	public final void updateSpaceOption(String spaceid, String option, String value) {
		services.getPersistenceService().getSpacesService().updateSpaceOption(spaceid, option, value);
	}

	@Override
	public final void updateSpace(String spaceid, String key, String value) {
		services.getPersistenceService().getSpacesService().updateSpace(spaceid, key, value);
	}

	@Override
	public final Map<String, String> getSpaceOptions(String spaceid) {
		return services.getPersistenceService().getSpacesService().getSpaceOptions(spaceid);
	}

	@Override
	public final String getSpaceOption(String spaceid, String option) {
		return services.getPersistenceService().getSpacesService().getSpaceOption(spaceid, option);
	}

	/**
	 * Serializes a space for a client. The XML holds the options and the space columns twice:
	 * directly under space, and again inside spaceprops, which also gets a PARENTURIID. It then
	 * lists every stored member plus an added entry for the local user and device. When
	 * includeFiles is set, it adds each existing file and the counts.
	 */
	@Override
	public final String getSpaceAsXML(String spaceid, boolean includeFiles) {
		// The file list is ordered by FILENAME and passed through checkForMissingFiles even when
		// includeFiles is false.
		List<Map<String, String>> files = services.getFilesService()
				.checkForMissingFiles(spaceid, services.getFilesService().getFiles(spaceid, IFile.FILENAME, true));
		StringBuilder str = new StringBuilder();
		Map<String, String> space = getSpaceById(spaceid);
		str.append("<space>");
		Map<String, String> options = getSpaceOptions(spaceid);
		str.append("<options>");
		for (String key : options.keySet())
			try {
				str.append(XMLUtil.xmlTag(key, options.get(key)));
			} catch (Exception e) {
			}
		str.append("</options>");
		for (String name : space.keySet()) {
			str.append(XMLUtil.xmlTag(name, space.get(name)));
		}

		str.append("<spaceprops>");
		for (String name : space.keySet()) {
			str.append(XMLUtil.xmlTag(name, space.get(name)));
		}
		try {
			// PARENTURIID is a name-based UUID of the sync source folder, so the same folder
			// always gives the same id. Spaces without that option throw inside the try and get no
			// tag.
			str.append(XMLUtil.xmlTag(IFile.PARENTURIID, UUID
					.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString()));
		} catch (Exception e) {

		}
		str.append("</spaceprops>");
		// members
		str.append("<members>");
		for (Map<String, String> member : this.getMembers(spaceid)) {
			str.append("<member>");
			for (String key : member.keySet())
				try {
					str.append(XMLUtil.xmlTag(key, member.get(key)));
				} catch (Exception e) {
				}
			str.append("</member>");
		}
		// add self too
		str.append("<member>");
		str.append(XMLUtil.xmlTag(ISpace.SPACEID, space.get(ISpace.SPACEID)));
		str.append(XMLUtil.xmlTag(IUser.USERID, services.getUserService().getSelfID()));
		str.append(XMLUtil.xmlTag(IUser.DEVICEID, services.getNetworkService().getSelfDeviceID()));
		str.append("</member>");
		str.append("</members>");
		// files
		if (includeFiles) {
			// COUNT and FILESCOUNT below count every listed file, including any that are skipped
			// here because doesFileExist returned false.
			if (!files.isEmpty()) {
				str.append("<files>");
				for (Map<String, String> file : files) {
					if (services.getFilesService().doesFileExist(file)) {
						str.append("<file>");
						for (String name : file.keySet())
							str.append(XMLUtil.xmlTag(name, file.get(name)));
						try {
							File localURIFile = new File(file.get(IFile.URI));
							// The thumbnail path comes from the file row read again by id.
							// HASTHUMBNAIL is written only for an existing, non-empty thumbnail.
							// Otherwise a 100x100 thumbnail is requested without the tag, so the
							// flag can only appear on a later call.
							File thumbnailFile = DownloadService.getThumbnailFile(
									new File(services.getFilesService().getFile(spaceid, file.get(IFile.FILEID)).get(IFile.URI)));
							if (thumbnailFile.exists() && thumbnailFile.length() > 0)
								str.append(XMLUtil.xmlTag(IPreferences.HASTHUMBNAIL, "true"));
							else {
								try {
									services.getPlatformService().createThumbnail(localURIFile, thumbnailFile, 100, 100);
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
						}
						str.append("</file>");
					}
				}
				str.append("</files>");
			}
			str.append(XMLUtil.xmlTag(IFile.COUNT, Integer.toString(files.size())));
			str.append(XMLUtil.xmlTag(IFile.FILESCOUNT, Integer.toString(files.size())));
		}
		str.append("</space>");
		return str.toString();
	}

	/**
	 * Publishes the problem and records it in a received space. An unknown id creates a new space
	 * owned by the fixed system owner name; a known id gets the new entry placed before the old
	 * description with an hr between them. Each entry starts with a bold timestamp, so two
	 * problems read as newest, hr, older. This relies on getSpaceById returning an empty map, not
	 * null, for unknown ids.
	 */
	@Override
	public final void addSpaceProblem(String spaceid, String subject, String message) {
		EventService.publish(IEvent.EVENT.PROBLEM, message);
		Map<String, String> space = getSpaceById(spaceid);
		StringBuilder description = new StringBuilder();
		description.append("<b>").append(new Date().toString()).append("</b><br>");
		description.append(message);
		if (space.isEmpty()) {
			addSpace(null, spaceid, "Corvana", subject, description.toString(), ISpace.SPACE_TYPE_RECEIVED,
					new Date().getTime());
		} else {
			if (space.get(ISpace.DESCRIPTION) != null && !space.get(ISpace.DESCRIPTION).isEmpty())
				description.append("<hr>").append(space.get(ISpace.DESCRIPTION));
			updateSpace(spaceid, ISpace.DESCRIPTION, description.toString());
			EventService.publish(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_RECEIVED);
		}
	}

	/**
	 * Each web-app method builds a new WebAppsService over the shared services and returns its
	 * result.
	 */
	@Override
	public final String getWebPickupURL(String spaceid) {
		return new WebAppsService(services).getWebPickupURL(spaceid);
	}

	@Override
	public final String getWebPickupEmbedCode(String spaceid) throws Exception {
		return new WebAppsService(services).getWebPickupEmbedCode(spaceid);
	}

	@Override
	public final String getWebPickupEmbedCodeForSite() throws Exception {
		return new WebAppsService(services).getWebPickupEmbedCodeForSite();
	}

	@Override
	public final String getWebDropURL(String spaceid) throws Exception {
		return new WebAppsService(services).getWebDropURL(spaceid);
	}

	@Override
	public final String getWebDropEmbedCode(String spaceid) throws Exception {
		return new WebAppsService(services).getWebDropCode(spaceid);
	}

	@Override
	public final String getWebDropEmbedCodeForSite() throws Exception {
		return new WebAppsService(services).getWebDropEmbedCodeForSite();
	}

	/**
	 * Joins member full names with a comma and a space. A member whose lookup fails adds nothing,
	 * but the separator is still written: three members where the second fails give Ann, , Bob.
	 */
	@Override
	public final String getMembersFullName(String spaceid) {
		StringBuilder fullName = new StringBuilder();
		try {
			for (Iterator<Map<String, String>> iterator = getMembers(spaceid).iterator(); iterator.hasNext();) {
				try {
					Map<String, String> member = iterator.next();
					fullName.append(services.getContactsService().getFullName(member.get(IUser.USERID)));
				} catch (Exception e) {

				}
				if (iterator.hasNext())
					fullName.append(", ");
			}
		} catch (Exception e) {
		}
		return fullName.toString();
	}

	/**
	 * Stores the flag as true or false in the read status option, then publishes SPACECHANGED with
	 * the space id.
	 */
	@Override
	public final void setRead(String spaceid, boolean value) {
		updateSpaceOption(spaceid, IMessage.STATUS_READ, Boolean.valueOf(value).toString());
		EventService.publish(IEvent.EVENT.SPACECHANGED, spaceid);
	}

	/**
	 * Defaults to true only when reading the options throws. An options map without the key gives
	 * false, because parseBoolean(null) is false.
	 */
	@Override
	public final boolean isRead(String spaceid) {
		boolean isRead = true;
		try {
			isRead = Boolean.parseBoolean(getSpaceOptions(spaceid).get(IMessage.STATUS_READ));
		} catch (Exception e) {

		}
		return isRead;
	}

	@Override
	public final int getUnreadCount(Collection<Byte> types) {
		return services.getPersistenceService().getSpacesService().getUnreadSpaces(types);
	}

	@Override
	public final void setEnabled(String spaceid, boolean status) {
		updateSpaceOption(spaceid, ISpace.SPACE_OPTION_ENABLED, Boolean.toString(status));
	}

	/**
	 * A missing or empty option means enabled. Any stored value other than true (any case) means
	 * disabled.
	 */
	@Override
	public final boolean isEnabled(String spaceid) {
		boolean enabled = true;
		try {
			String eStr = getSpaceOption(spaceid, ISpace.SPACE_OPTION_ENABLED);
			if (eStr != null && !eStr.isEmpty())
				enabled = Boolean.parseBoolean(eStr);
		} catch (Exception e) {
		}
		return enabled;
	}

	/**
	 * Brings the stored members in line with newMembers by matching user and device ids, ignoring
	 * case and the local device on both sides. An empty new list counts as no change rather than
	 * removing everyone. Failures for a single member are ignored. Example: existing ann/d1 and
	 * bob/d2, new bob/d2 and cy/d3: ann/d1 is removed and cy/d3 is added and sent updates.
	 */
	@Override
	public final void updateMembers(String spaceid, Collection<Map<String, String>> newMembers) throws Exception {
		if (newMembers.isEmpty())
			return;
		List<Map<String, String>> existingMembers = this.getMembers(spaceid);

		Collection<Map<String, String>> removedMembers = getRemovedMembers(existingMembers, newMembers);
		Collection<Map<String, String>> addedMembers = getAddedMembers(existingMembers, newMembers);

		for (Map<String, String> removedMember : removedMembers) {
			try {
				deleteMember(spaceid, removedMember.get(IUser.USERID), removedMember.get(IUser.DEVICEID));
				TransferQueue.clearQueue(removedMember.get(IUser.USERID), removedMember.get(IUser.DEVICEID));
			} catch (Exception e) {

			}
		}

		for (Map<String, String> addedMember : addedMembers) {
			try {
				addMember(spaceid, addedMember.get(IUser.USERID), addedMember.get(IUser.DEVICEID));
				TransferQueue.sendUpdatesForDevice(services, addedMember.get(IUser.USERID), addedMember.get(IUser.DEVICEID));
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns existing members that have no case-insensitive user and device match among the new
	 * members. Entries with missing ids are skipped through the caught exception.
	 */
	private Collection<Map<String, String>> getRemovedMembers(Collection<Map<String, String>> existingMembers,
			Collection<Map<String, String>> newMembers) {
		Collection<Map<String, String>> removedMembers = new LinkedList<Map<String, String>>();
		if (newMembers.isEmpty())
			return removedMembers;
		String selfUserID = services.getUserService().getSelfID();
		String selfDeviceID = services.getNetworkService().getSelfDeviceID();
		for (Map<String, String> existingMember : existingMembers) {
			try {
				String userID = existingMember.get(IUser.USERID);
				String deviceID = existingMember.get(IUser.DEVICEID);
				if (userID.equalsIgnoreCase(selfUserID) && deviceID.equalsIgnoreCase(selfDeviceID))
					continue;
				boolean present = false;
				for (Map<String, String> newMember : newMembers) {
					try {
						String userID1 = newMember.get(IUser.USERID);
						String deviceID1 = newMember.get(IUser.DEVICEID);
						if (userID1.equalsIgnoreCase(selfUserID) && deviceID1.equalsIgnoreCase(selfDeviceID))
							continue;
						if (userID1.equalsIgnoreCase(userID) && deviceID1.equalsIgnoreCase(deviceID)) {
							present = true;
							break;
						}
					} catch (Exception e) {

					}
				}
				if (!present)
					removedMembers.add(existingMember);
			} catch (Exception e) {
			}
		}
		return removedMembers;
	}

	/**
	 * The reverse of getRemovedMembers: returns new members with no match among the existing ones,
	 * always skipping the local device.
	 */
	private Collection<Map<String, String>> getAddedMembers(Collection<Map<String, String>> existingMembers,
			Collection<Map<String, String>> newMembers) {
		Collection<Map<String, String>> addedMembers = new LinkedList<Map<String, String>>();
		if (newMembers.isEmpty())
			return addedMembers;
		String selfUserID = services.getUserService().getSelfID();
		String selfDeviceID = services.getNetworkService().getSelfDeviceID();

		for (Map<String, String> newMember : newMembers) {
			try {
				String userID = newMember.get(IUser.USERID);
				String deviceID = newMember.get(IUser.DEVICEID);
				if (userID.equalsIgnoreCase(selfUserID) && deviceID.equalsIgnoreCase(selfDeviceID))
					continue;
				boolean present = false;
				for (Map<String, String> existingMember : existingMembers) {
					try {
						String userID1 = existingMember.get(IUser.USERID);
						String deviceID1 = existingMember.get(IUser.DEVICEID);
						if (userID1.equalsIgnoreCase(selfUserID) && deviceID1.equalsIgnoreCase(selfDeviceID))
							continue;
						if (userID1.equalsIgnoreCase(userID) && deviceID1.equalsIgnoreCase(deviceID)) {
							present = true;
							break;
						}
					} catch (Exception e) {

					}
				}
				if (!present)
					addedMembers.add(newMember);
			} catch (Exception e) {

			}
		}
		return addedMembers;
	}

	/**
	 * Hands the shared services to SyncFileManager, which deletes the space's sent files.
	 */
	@Override
	public final void deleteSentFiles(String spaceid) throws Exception {
		SyncFileManager.deleteSentFiles(services, spaceid);
	}

	@Override
	public final void deleteSentFile(String spaceid, String fileid) throws Exception {
		SyncFileManager.deleteSentFile(services, spaceid, fileid);
	}

	/**
	 * Restores deleted sent files through SyncFileManager, passing the cut-off date and the
	 * pending-only flag unchanged.
	 */
	@Override
	public final void undoDeleteSentFile(String spaceid, Date olderThan, boolean onlyPending)
			throws Exception {
		SyncFileManager.restoreDeletedFiles(services, spaceid, olderThan, onlyPending);
	}
}
