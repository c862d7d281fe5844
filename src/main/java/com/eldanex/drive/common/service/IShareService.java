/*
 * Contract for managing shares, each addressed by a space id. It creates a share from an owner, a
 * folder, a source folder, members and options, with optional email. It also covers lookup per
 * space or per user, member and option changes, folder add, rename and delete, sync, and link
 * retrieval. It hands out the core, database, usage, permissions and notification services, which
 * Util's thumbnail helper uses to reach the platform service. Notification preferences are set and
 * read per user, event and type.
 */
package com.eldanex.drive.common.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.permission.IPermissionsService;
import com.eldanex.usage.client.IUsageService;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IShareService {

	/**
	 * ShareService names this first parameter spaceid.
	 */
	Map<String,String> addShare(String usererid, String owner, String folder, String sourcefolder, 
			List<Map<String,String>> members, Map<String,String> options, boolean sendEmail) throws Exception;	
	Map<String,String> getShare(String spaceid);
	List<Map<String,String>> getShares(String userid);
	void deleteShare(String spaceid);
	
	@Deprecated
	void updateMembers(String spaceid, List<Map<String,String>> members);
	void addMember(String spaceid, String member,String role);
	void removeMember(String spaceid, String member,String role);

	List<Map<String,String>> getMembers(String spaceid);
	Map<String,String> getOptions(String spaceid); 
	void updateOption(String spaceid, String name, String value);
	
	File getBaseFolder(String spaceid);
	List<Map<String,String>> getFolders(String spaceId, String foldername);
	void addFolder(String spaceid, String owner, String shareid, String userid) throws Exception;
	void renameFolder(String spaceid, String shareid, String newname) throws Exception;
	void deleteFolder(String spaceid, String sharedid) throws Exception;
	 
	void sync(String spaceid);
	
	String getLink(String spaceid);
	
	IService getCoreService(); 
	IDatabaseService getDatabaseService(); 
	IUsageService getUsageService();
	IPermissionsService getPermissionsService();
	
	void setNofiticationPreference(String userid, String event, String type, boolean enable);
	boolean getNofiticationPreference(String userid, String event, String type);
	
	INotificationService getNotificationService();

	@Deprecated
	void sendFileEventEmail(String spaceId, List<String> emails, String fileName, String actionType);
}
