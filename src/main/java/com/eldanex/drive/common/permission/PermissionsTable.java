package com.eldanex.drive.common.permission;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.SQLUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Wrapper Class for the userpermission sql table
 */
public class PermissionsTable implements ISQL
{
	IDatabaseService dbService;
	RolesTable rolesTable;
	
	public PermissionsTable(IDatabaseService databaseService)
	{
		this.dbService = databaseService;
		rolesTable = new RolesTable(dbService);
		
		if (!PreferencesService.getBooleanPref("rolePermissions", false))
		{
			createPermissionsTable();
			rolesTable.createRolesTable();
			rolesTable.addRoles();
			
			PreferencesService.setPref("rolePermissions", Boolean.TRUE.toString());
		}
		
		rolesTable.applyUpdates();
	}
	
	/**
	 * create the permissions table
	 */
	public void createPermissionsTable()
	{
		try
		{
			String SQL = create + " " + table + " if not exists " +
					"userPermissions" + " " +
					"(" + IUser.USERID + " " + varchar + "(75), " +
					"roleNumber" + " " + tinyint + "," +
					ISpace.SPACEID + " " + varchar + "(64)," +
					"folder" + " " + varchar + "(64)" + ")";
			dbService.sqlExecute(SQL);
		} 
		catch (Exception e)
		{
			LogService.log("PT.createPT() failed with error: " + e.getMessage(), Level.SEVERE);
		}
	}
	
	/**
	 * add an entry to permissions table, something like
	 * userid | role | spaceid | null
	 * @param userID
	 * @param role
	 * @param spaceID
	 * @param folderID
	 */
	public void addUsersPermissions(String userID, IPermissions.Roles role, String spaceID, String folderID)
	{
		if(this.getUsersPermissions(userID, spaceID, folderID).isEmpty())
		{
			try
			{
				String SQL = "INSERT INTO" + " " + "userPermissions";
				int roleNum = rolesTable.getNumberFromRole(role);
				// user is adding permission for global role
				if(folderID == null && spaceID == null)
				{
					SQL += "(" + IUser.USERID + ","  + "roleNumber" + ")" +
							" VALUES " + "(" + 
							"'" + sqlValue(userID) + "'" + "," + roleNum + ")";
				}
				// user is adding permission for space
				else if(spaceID != null && folderID == null)
				{
					SQL += "(" + IUser.USERID + "," + "roleNumber" + "," + ISpace.SPACEID + ")" + 
							" VALUES " + "(" + "'" + sqlValue(userID) + "'" + "," + roleNum + "," + "'" + sqlValue(spaceID) + "'" + ")";
				}
				// user is adding permission for folder
				else
				{
					SQL += "(" + IUser.USERID + "," + 
							"roleNumber" + "," + 
							ISpace.SPACEID + "," + 
							"folder" + ") VALUES " + "(" + 
							"'" + sqlValue(userID) + "'" + "," +
							roleNum + "," +
							"'" + sqlValue(spaceID) + "'" + "," +
							"'" + sqlValue(folderID) + "')";
				}
				
				dbService.sqlExecute(SQL);
			} 
			catch (Exception e) 
			{
				LogService.log("PT.AUP something failed adding user: " + userID, Level.SEVERE);
			}
		}
	}
	
	/**
	 * returns a pair of userid | role for the 
	 * all entries in the permissions table with spaceid null
	 * and folder null
	 * @return list of all global user/role pairs
	 */
	public List<Map<String, String>> getGlobalPermissionsList()
	{
		List<Map<String, String>> globalAdmins = new LinkedList<Map<String, String>>();
		try
		{
			String SQL = select + " " + " * " + " " + from + " " + "userPermissions" + " " +
							where + " " + ISpace.SPACEID + " IS NULL " + 
							and + " " + "folder" + " IS NULL"; 
			
			List<Map<String, String>> results = dbService.sqlQuery(SQL);
			
			for(Map<String, String> result : results)
			{
				Map<String, String> user =  rolesTable.getPermissionsForRole(Integer.parseInt(result.get("roleNumber".toUpperCase())));
				user.put(IUser.USERID, result.get(IUser.USERID));
				globalAdmins.add(user);
			}
		}
		catch(Exception e)
		{
			LogService.log("PT.GGP: Something went wrong: " + e.getMessage(), Level.SEVERE);
			globalAdmins.clear();
		}
			
		return globalAdmins;
	}
	
	/**
	 * get the permissions for a user based on the space they
	 * want to view the folder from
	 * @param userID
	 * @param spaceID
	 * @param folderID
	 * @return the permissions map for the users spaceid/folderid combination
	 */
	public Map<String, String> getUsersPermissions(String userID, String spaceID, String folderID)
	{
		Map<String, String> permissionsMap = new HashMap<String, String>();
		try
		{
			String SQL = select + " " + " * " + " " + from + " " +
						"userPermissions" + " " + where + " " + IUser.USERID + "=" + 
						"'" + sqlValue(userID) + "'" + " " + and + " " + ISpace.SPACEID + " " +
						(spaceID == null ? "IS NULL" : "=" + " " + "'" + sqlValue(spaceID) + "'"); 
			
			if(folderID != null)
			{
				SQL += " " + and + " " + "folder" + "=" + "'" + sqlValue(folderID) + "'";
			}
			else
			{
				SQL += " " + and + " " + "folder" + " IS NULL";
			}
			
			List<Map<String, String>> users = dbService.sqlQuery(SQL);
			
			if(users.isEmpty())
				return permissionsMap;
			
			Map<String, String> user = users.get(0);
			
			int roleNumber = Integer.parseInt(user.get("roleNumber".toUpperCase()));
			
			permissionsMap =  rolesTable.getPermissionsForRole(roleNumber);
			permissionsMap.put(IUser.USERID, user.get(IUser.USERID));
		}
		catch(Exception e)
		{
			LogService.log("PT.getPermissions failed with error: " + e.getMessage(), Level.SEVERE);
			permissionsMap.clear();
		}
		
		return permissionsMap;
	}
	
	/**
	 * returns the permissions of all the users for
	 * the space, or for the folder if one is given
	 * @param spaceID
	 * @param folderID
	 * @return all user/role for spaceid or folder
	 */
	public List<Map<String, String>> getAllPermissionsForSpace(String spaceID, String folderID)
	{
		List<Map<String, String>> allPerms = new LinkedList<Map<String, String>>();
		try
		{
			if(spaceID == null)
			{
				return allPerms;
			}
			
			String SQL = select + " " + " * " + " " + from + " " + "userPermissions" + " " +
						where + ISpace.SPACEID + "=" + "'" + sqlValue(spaceID) + "'";
			
			if(folderID != null)
			{
				SQL+= " " + and + " " + "folder" + "=" + "'" + sqlValue(folderID) + "'";
			}
			
			List<Map<String, String>> results = dbService.sqlQuery(SQL);
			
			for(Map<String, String> result : results)
			{
				Map<String, String> user =  rolesTable.getPermissionsForRole(Integer.parseInt(result.get("roleNumber".toUpperCase())));
				user.put(IUser.USERID, result.get(IUser.USERID));
				allPerms.add(user);
			}
		}
		catch(Exception e)
		{
			LogService.log("PT.GAPFS failed due to error: " + e.getMessage(), Level.SEVERE);
			allPerms.clear();
		}
		
		return allPerms;
	}
	
	/**
	 * set the users role for a space in permission table
	 * @param userID
	 * @param role
	 * @param spaceID
	 */
	public boolean setUsersDefaultRoleForSpace(String userID, IPermissions.Roles role, String spaceID)
	{
		try
		{
			Map<String, String> user = getUsersPermissions(userID, spaceID, null);
			
			if(user.isEmpty())
			{
				return false;
			}
			int roleNum = rolesTable.getNumberFromRole(role);
			String SQL = update + " " + "userPermissions" + " " +
					"SET" + " " + "roleNumber" + "=" + roleNum + " " + 
					where + " " + IUser.USERID + " " +
					"=" + "'" + sqlValue(userID) + "'" + " " + 
					ISQL.and + " " + ISpace.SPACEID + "=" +
					"'" + sqlValue(spaceID) + "'" + " " + and + " " +
					"folder" + " IS NULL";
			
			dbService.sqlExecute(SQL);
		} 
		catch (Exception e)
		{
			LogService.log("PT.setUsersRole failed with error: " + e.getMessage(), Level.SEVERE);
			
			return false;
		}
		return true;
	}
	
	/**
	 * Set the role for the given user for the space and folder
	 * @param userID
	 * @param role
	 * @param spaceID
	 * @param folderID
	 */
	public boolean setUsersRoleForFolder(String userID, IPermissions.Roles role, String spaceID, String folderID)
	{
		try
		{
			Map<String, String> user = getUsersPermissions(userID, spaceID, folderID);
			
			if(user.isEmpty())
			{
				return false;
			}
			int roleNum = rolesTable.getNumberFromRole(role);
			String SQL = update + " " + "userPermissions" + " " +
					"SET" + " " + "roleNumber" + "=" + roleNum + " " + 
					where + " " + IUser.USERID + " " +
					"=" + "'" + sqlValue(userID) + "'" + " " + 
					ISQL.and + " " + 
					ISpace.SPACEID + "=" +
					"'" + sqlValue(spaceID) + "'" + " " + and + " "+
					"folder" + "=" + "'" + sqlValue(folderID) + "'";
			
			dbService.sqlExecute(SQL);
		} 
		catch (Exception e)
		{
			LogService.log("PT.setUsersRole failed with error: " + e.getMessage(), Level.SEVERE);
			
			return false;
		}
		return true;
	}
	
	/**
	 * remove the users permissions from table
	 * @param userID
	 * @param spaceID
	 * @param folderID
	 */
	public void removeMembersPermissions(String userID, String spaceID, String folderID)
	{
		try
		{
			// just return if there are no permissions
			if(this.getUsersPermissions(userID, spaceID, folderID).isEmpty())
			{
				return;
			}
			
			String SQL = delete + " " + from + " " + "userPermissions" + " " + where + " " +
					IUser.USERID + "=" + "'" + sqlValue(userID) + "' ";
			
			if(spaceID == null && folderID == null)
			{
				SQL += and + " " + ISpace.SPACEID + " IS NULL " + and + " " + "folder" + " IS NULL";
			}
			else if(spaceID != null && folderID == null)
			{
				SQL += and + " " + ISpace.SPACEID + "=" + "'" + sqlValue(spaceID) + "'";
			}
			else
			{
				SQL += and + " " + ISpace.SPACEID + "=" + "'" + 
						sqlValue(spaceID) + "' " + and + "folder" + "=" + "'" + sqlValue(folderID) + "'";
			}
			
			dbService.sqlExecute(SQL);
			
		} 
		catch (Exception e) 
		{
			LogService.log("PT.RMFF failed with error: " + e.getMessage(), Level.SEVERE);
		}
	}
	
	/**
	 * remove all the permissions of a given member
	 * @param userID
	 */
	public void removeAllPermissionsForMember(String userID)
	{
		try
		{
			String SQL = delete + " " + from + " " + "userPermissions" + " " + 
					where + " " + IUser.USERID + "=" + "'" + sqlValue(userID) + "'";
			dbService.sqlExecute(SQL);
		} 
		catch (Exception e)
		{
			LogService.log("PT.RAPFM failed with error: " + e.getMessage(), Level.SEVERE);
		}
	}
	
	private static String sqlValue(String value)
	{
		return value == null ? null : SQLUtil.sqlEscape(value);
	}
}
