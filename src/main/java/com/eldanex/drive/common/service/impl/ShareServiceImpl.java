package com.eldanex.drive.common.service.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.permission.IPermissionsService;
import com.eldanex.drive.common.permission.PermissionsService;
import com.eldanex.drive.common.service.FolderWatcherService;
import com.eldanex.drive.common.service.INotificationService;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;
import com.eldanex.drive.common.service.NotificationService;
import com.eldanex.usage.client.IUsageService;
import com.eldanex.usage.client.UsageService;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.h2.store.fs.FileUtils;

/**
 * A share is a space of type SPACE_TYPE_SHARE whose files are the ones under its folder option
 * (IShare.SHARE_OPTION_FOLDER). The space, member and file records are kept by the core services.
 */
public class ShareServiceImpl implements IShareService {

	private final IService coreService;
	private final IDatabaseService databaseService;
	private IUsageService usageService;
	private IPermissionsService permissionsService;
	private INotificationService notificationService;

	public ShareServiceImpl(IService coreService, IDatabaseService databaseService) {
		this.coreService = coreService;
		this.databaseService = databaseService;
	}

	@Override
	public Map<String, String> addShare(String spaceid, String owner, String subject, String description,
			List<Map<String, String>> members, Map<String, String> options, boolean sendEmail) throws Exception {
		coreService.getSpaceService().addSpace(null, spaceid, owner, subject, description, members, null, options,
				ISpace.SPACE_TYPE_SHARE, System.currentTimeMillis(), sendEmail, false);
		sync(spaceid);
		try {
			FolderWatcherService.getInstance(this).sync();
		} catch (Exception e) {
		}
		return getShare(spaceid);
	}

	@Override
	public Map<String, String> getShare(String spaceid) {
		return coreService.getSpaceService().getSpaceById(spaceid);
	}

	/**
	 * The shares that userid owns or is a member of.
	 */
	@Override
	public List<Map<String, String>> getShares(String userid) {
		List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
		for (Map<String, String> share : coreService.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SHARE)) {
			if (userid.equalsIgnoreCase(share.get(ISpace.OWNER))) {
				shares.add(share);
				continue;
			}
			for (Map<String, String> member : getMembers(share.get(ISpace.SPACEID))) {
				if (userid.equalsIgnoreCase(member.get(IUser.USERID))) {
					shares.add(share);
					break;
				}
			}
		}
		return shares;
	}

	@Override
	public void deleteShare(String spaceid) {
		coreService.getSpaceService().deleteSpace(spaceid);
	}

	@Override
	@Deprecated
	public void updateMembers(String spaceid, List<Map<String, String>> members) {
		try {
			coreService.getSpaceService().updateMembers(spaceid, members);
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the member with its default device and gives it role (a name of IPermissions.Roles) in
	 * the share.
	 */
	@Override
	public void addMember(String spaceid, String member, String role) {
		coreService.getSpaceService().addMember(spaceid, member, "");
		if (role != null && !role.isEmpty())
			getPermissionsService().addUsersPermissions(member, IPermissions.Roles.valueOf(role), spaceid, null);
	}

	@Override
	public void removeMember(String spaceid, String member, String role) {
		for (Map<String, String> m : getMembers(spaceid)) {
			if (member.equalsIgnoreCase(m.get(IUser.USERID)))
				coreService.getSpaceService().deleteMember(spaceid, m.get(IUser.USERID), m.get(IUser.DEVICEID));
		}
		getPermissionsService().removeMembersPermissions(member, spaceid, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, String>> getMembers(String spaceid) {
		return coreService.getSpaceService().getMembers(spaceid);
	}

	@Override
	public Map<String, String> getOptions(String spaceid) {
		return coreService.getSpaceService().getSpaceOptions(spaceid);
	}

	@Override
	public void updateOption(String spaceid, String name, String value) {
		coreService.getSpaceService().updateSpaceOption(spaceid, name, value);
	}

	/**
	 * The folder option of the share, else the space's download folder (getDownloadSpaceFolder
	 * answers both).
	 */
	@Override
	public File getBaseFolder(String spaceid) {
		Map<String, String> share = getShare(spaceid);
		return coreService.getDownloadService().getDownloadSpaceFolder(share.get(ISpace.OWNER),
				share.get(ISpace.SUBJECT), spaceid);
	}

	/**
	 * The sub-folders of the folder named foldername (relative to the share's folder; null or
	 * empty for the share's folder itself).
	 */
	@Override
	public List<Map<String, String>> getFolders(String spaceId, String foldername) {
		File folder = getBaseFolder(spaceId);
		if (foldername != null && !foldername.isEmpty())
			folder = new File(folder, foldername);
		return coreService.getFilesService().getFoldersByParentURIID(spaceId,
				UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes()).toString());
	}

	/**
	 * Creates the folder named shareid in the share's folder. owner and userid are not used.
	 */
	@Override
	public void addFolder(String spaceid, String owner, String shareid, String userid) throws Exception {
		File folder = new File(getBaseFolder(spaceid), shareid);
		if (!folder.mkdirs())
			throw new Exception("Folder not created: " + folder.getAbsolutePath());
		coreService.getFilesService().addFolder(spaceid,
				UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes()).toString(), folder.getAbsolutePath(), 0L,
				0L, folder.lastModified(), IFile.FOLDER_STATUS_PROCESSED);
	}

	@Override
	public void renameFolder(String spaceid, String shareid, String newname) throws Exception {
		File folder = getFolderFile(spaceid, shareid);
		if (!folder.renameTo(new File(folder.getParentFile(), newname)))
			throw new Exception("Folder not renamed: " + folder.getAbsolutePath());
		coreService.getFilesService().deleteFolder(spaceid, shareid);
		sync(spaceid);
	}

	/**
	 * Deletes the folder with all it holds from the disk and its record; the share's own folder is
	 * never deleted.
	 */
	@Override
	public void deleteFolder(String spaceid, String sharedid) throws Exception {
		File folder = getFolderFile(spaceid, sharedid);
		if (folder.getAbsoluteFile().equals(getBaseFolder(spaceid).getAbsoluteFile()))
			throw new Exception("The share's folder cannot be deleted");
		FileUtils.deleteRecursive(folder.getAbsolutePath(), false);
		coreService.getFilesService().deleteFolder(spaceid, sharedid);
	}

	private File getFolderFile(String spaceid, String folderid) throws Exception {
		String uri = coreService.getFilesService().getFolder(spaceid, folderid).get(IFile.URI);
		if (uri == null || uri.isEmpty())
			throw new Exception("No folder " + folderid);
		return new File(uri);
	}

	/**
	 * Scans the share's folder into the files and folders of the space.
	 */
	@Override
	public void sync(String spaceid) {
		coreService.getSyncService().checkChangesFS(spaceid, getOptions(spaceid), getBaseFolder(spaceid), false);
	}

	@Override
	public String getLink(String spaceid) {
		try {
			return IShare.SHARE_WEB_URL + "/?" + ISpace.SPACEID + "=" + URLEncoder.encode(spaceid, "UTF-8") + "&"
					+ IUser.FROM + "=" + URLEncoder.encode(coreService.getUserService().getSelfID(), "UTF-8") + "&"
					+ IUser.DEVICEIDFROM + "="
					+ URLEncoder.encode(coreService.getNetworkService().getSelfDeviceID(), "UTF-8");
		} catch (Exception e) {
			return IShare.SHARE_WEB_URL;
		}
	}

	@Override
	public IService getCoreService() {
		return coreService;
	}

	@Override
	public IDatabaseService getDatabaseService() {
		return databaseService;
	}

	@Override
	public synchronized IUsageService getUsageService() {
		if (usageService == null)
			usageService = new UsageService(coreService, databaseService);
		return usageService;
	}

	@Override
	public synchronized IPermissionsService getPermissionsService() {
		if (permissionsService == null)
			permissionsService = new PermissionsService(databaseService);
		return permissionsService;
	}

	@Override
	public synchronized INotificationService getNotificationService() {
		if (notificationService == null)
			notificationService = new NotificationService(coreService, this);
		return notificationService;
	}

	/**
	 * Callers pass (spaceid, userid, preference name, enable); the preference is off until set.
	 */
	@Override
	public void setNofiticationPreference(String spaceid, String userid, String pref, boolean enable) {
		PreferencesService.setPref(getPreferenceKey(spaceid, userid, pref), Boolean.toString(enable));
	}

	@Override
	public boolean getNofiticationPreference(String spaceid, String userid, String pref) {
		return PreferencesService.getBooleanPref(getPreferenceKey(spaceid, userid, pref), false);
	}

	private static String getPreferenceKey(String spaceid, String userid, String pref) {
		return pref + "-" + spaceid + "-" + userid.toLowerCase();
	}

	@Override
	@Deprecated
	public void sendFileEventEmail(String spaceId, List<String> emails, String fileName, String actionType) {
		coreService.getMessageService().sendEmail(emails, getShare(spaceId).get(ISpace.SUBJECT) + ": " + actionType,
				fileName);
	}
}
