/*
 * Fronts a PermissionsTable; on construction, that table creates the permission and role tables
 * once and applies role updates. Most methods pass straight through, and role conversions go to
 * the table's role table. Only getPermissionsForPath adds logic of its own. It turns each folder
 * path into a name-based UUID and searches upward from the given path for the nearest folder that
 * has an explicit entry.
 */
package com.eldanex.drive.common.permission;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.drive.common.service.IPermissions;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PermissionsService implements IPermissionsService
{
	PermissionsTable permissionsTable;
	
	public PermissionsService(IDatabaseService dbService)
	{
		this.permissionsTable = new PermissionsTable(dbService);
	}
	
	@Override
	public void addUsersPermissions(String userID, IPermissions.Roles role, String spaceID,
			String folderID) 
	{
		this.permissionsTable.addUsersPermissions(userID, role, spaceID, folderID);
	}

	@Override
	public Map<String, String> getUsersPermissions(String userID, String spaceID,
			String folderID) 
	{
		return this.permissionsTable.getUsersPermissions(userID, spaceID, folderID);
	}

	@Override
	public List<Map<String, String>> getGlobalPermissionsList() 
	{
		return this.permissionsTable.getGlobalPermissionsList();
	}

	@Override
	public List<Map<String, String>> getAllPermissionsForSpace(String spaceID,
			String folderID) 
	{
		return this.permissionsTable.getAllPermissionsForSpace(spaceID, folderID);
	}
	
	@Override
	public boolean setUsersDefaultRoleForSpace(String userID, IPermissions.Roles role, String spaceID) 
	{
		return this.permissionsTable.setUsersDefaultRoleForSpace(userID, role, spaceID);
	}

	@Override
	public boolean setUsersRoleForFolder(String userID, IPermissions.Roles role, String spaceID,
			String folderID) 
	{
		return this.permissionsTable.setUsersRoleForFolder(userID, role, spaceID, folderID);
	}

	@Override
	public int getNumberFromRole(IPermissions.Roles role) 
	{
		// The role-number mapping lives in the role table owned by PermissionsTable.
		return this.permissionsTable.rolesTable.getNumberFromRole(role);
	}

	@Override
	public IPermissions.Roles getRoleFromNumber(int role) 
	{
		return this.permissionsTable.rolesTable.getRoleFromNumber(role);
	}

	@Override
	public Map<String, String> getPermissionsForRole(IPermissions.Roles role) 
	{
		// The role is converted to its number first because the role table looks permissions up by
		// number.
		return this.permissionsTable.rolesTable.getPermissionsForRole(getNumberFromRole(role));
	}

	@Override
	public void removeMembersPermissions(String userID, String spaceID,
			String folderID) 
	{
		this.permissionsTable.removeMembersPermissions(userID, spaceID, folderID);
	}

	@Override
	public void removeAllPermissionsForMember(String userID) 
	{
		this.permissionsTable.removeAllPermissionsForMember(userID);
	}
	
	@Override
	public Map<String, String> getPermissionsForPath(String userID, String spaceID, String path, String parentID)
	{
		Map<String, String> permissions = new HashMap<String, String>();
		
		try
		{
			File current = new File(path);
			// A path that does not exist on the local file system yields an empty map, meaning no
			// permissions.
			if(current.exists() == false)
			{
				return permissions;
			}
			
			do
			{
				// Folder ids are type-3 UUIDs built from the absolute path's bytes in the platform
				// charset, so a path always maps to the same id. For /a/b/c, the ids of /a/b/c,
				// /a/b and /a are tried in that order.
				permissions = this.permissionsTable.getUsersPermissions(userID, spaceID, UUID.nameUUIDFromBytes(current.getAbsolutePath().getBytes()).toString());
				
				if(permissions.isEmpty() == false)
				{
					return permissions;
				}
				else
				{
					// Once the folder that has no entry is the parentID folder, the search stops
					// and falls back to the user's space-wide default row. Folders above it are
					// never consulted.
					if(UUID.nameUUIDFromBytes(current.getAbsolutePath().getBytes()).toString().equals(parentID))
					{
						// if the current folder visiting is the root folder
						// return the default user permissions
						return this.permissionsTable.getUsersPermissions(userID, spaceID, null);
					}
				}
				
				current = current.getParentFile();
			}
			while(current != null);
			
			// Reaching the file system root without finding an entry or meeting parentID gives an
			// empty map.
			permissions.clear();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			permissions.clear();
		}
		return permissions;
	}
}
