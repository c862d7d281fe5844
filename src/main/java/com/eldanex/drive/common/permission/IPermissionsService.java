/*
 * Declares permission operations keyed by user, space and folder. In the table behind it, a null
 * space and null folder mean a global entry, and a null folder alone means the user's space-wide
 * default. Roles convert to and from numbers.
 */
package com.eldanex.drive.common.permission;

import com.eldanex.drive.common.service.IPermissions;

import java.util.List;
import java.util.Map;

public interface IPermissionsService 
{

	public void addUsersPermissions(String userid, IPermissions.Roles role, String spaceID,
			String folderid);

	public Map<String, String> getUsersPermissions(String email, String spaceid, String folderid);

	public List<Map<String, String>> getGlobalPermissionsList();

	public List<Map<String, String>> getAllPermissionsForSpace(String spaceid, String folderid);
	
	/**
	 * Resolves permissions by walking from path upward until an entry is found or the folder whose
	 * id is parentid is reached.
	 */
	public Map<String, String> getPermissionsForPath(String userid, String spaceid, String path, String parentid);

	public boolean setUsersDefaultRoleForSpace(String userid, IPermissions.Roles role, String spaceid);

	public boolean setUsersRoleForFolder(String userid, IPermissions.Roles role, String spaceid, String folderid);

	public void removeMembersPermissions(String userid, String spaceid, String folderid);

	public void removeAllPermissionsForMember(String userid);

	public int getNumberFromRole(IPermissions.Roles role);

	public IPermissions.Roles getRoleFromNumber(int roleNumber);

	public Map<String, String> getPermissionsForRole(IPermissions.Roles role);
}
