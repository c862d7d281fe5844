/*
 * Creates and seeds a rolePermissions table holding one row per role: a number, a name and
 * thirteen 0/1 permission flags. It then looks rows up by name or number through the injected
 * database service. Calls are expected in the order createRolesTable, addRoles, applyUpdates,
 * because the update only changes a row that already exists. Each method catches and logs its own
 * exceptions and returns -1, NO_ROLE_FOUND or an empty map instead of throwing.
 */
package com.eldanex.drive.common.permission;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.LogService;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class RolesTable implements ISQL{

	/**
	 * All SQL in this class runs through this service; the class keeps no other state.
	 */
	IDatabaseService dbService;
	
	public RolesTable(IDatabaseService databaseService) {
		this.dbService = databaseService;
	}
	
	/**
	 * create, table, tinyint and varchar are string fragments inherited from ISQL, so the exact
	 * statement text depends on their values; IF NOT EXISTS lets a repeat call pass when the table
	 * already exists.
	 */
	public void createRolesTable() {
		try {
			String SQL = create+" "+table+" IF NOT EXISTS "
					+"rolePermissions"+"("+"roleNumber"+tinyint+","
					+"roleName"+varchar+"(32),"
					+"CREATE_FILES"+tinyint+","
					+"READ_FILES"+tinyint+","
					+"UPLOAD_FILES"+tinyint+","
					+"DELETE_FILES"+tinyint+","
					+"CREATE_SHARES"+tinyint+","
					+"VIEW_ALL_SHARES"+tinyint+","
					+"DELETE_SHARES"+tinyint+","
					+"CREATE_USER"+tinyint+","
					+"REMOVE_USER"+tinyint+","
					+"EDIT_ROLE"+tinyint+","
					+"CREATE_DRIVE"+tinyint+","
					+"VIEW_ALL_DRIVES"+tinyint+","
					+"DELETE_DRIVE"+tinyint
					+")";
			dbService.sqlExecute(SQL);
	    }catch (Exception e) {
			LogService.log("RT.create: failed to create roles table for reason: " + e.getMessage(), Level.SEVERE);
	    }
	}
	
	/**
	 * Each role is inserted in its own try block, so a failure for one role is logged and the
	 * remaining roles are still attempted. Values follow the column order: admin gets all thirteen
	 * flags, manager all but VIEW_ALL_DRIVES and DELETE_DRIVE, editor CREATE_FILES, READ_FILES,
	 * UPLOAD_FILES and CREATE_SHARES, publisher only those three file flags, and guest only
	 * READ_FILES. The table definition declares no key, so a second call adds another row per
	 * role, and the lookups below read only the first row returned.
	 */
	public void addRoles() {
		//ADMIN
		try {
			String SQL = "INSERT INTO rolePermissions(roleNumber,roleName,CREATE_FILES,READ_FILES,UPLOAD_FILES,DELETE_FILES"
					+",CREATE_SHARES,VIEW_ALL_SHARES,DELETE_SHARES,CREATE_USER,REMOVE_USER,EDIT_ROLE"
					+",CREATE_DRIVE,VIEW_ALL_DRIVES,DELETE_DRIVE) "
					+ "VALUES (1, '"+IPermissions.Roles.ADMIN+"', 1, 1, 1, 1"
					+",1, 1, 1"
					+",1, 1, 1"
					+",1, 1, 1)";
			dbService.sqlExecute(SQL);
		}catch(Exception e) {
			LogService.log("RT.addRoles failed for role Admin: "+e.getMessage(), Level.SEVERE);
		}
		//MANAGER
		try {
			String SQL = "INSERT INTO rolePermissions(roleNumber,roleName,CREATE_FILES,READ_FILES,UPLOAD_FILES,DELETE_FILES"
					+",CREATE_SHARES,VIEW_ALL_SHARES,DELETE_SHARES,CREATE_USER,REMOVE_USER,EDIT_ROLE"
					+",CREATE_DRIVE,VIEW_ALL_DRIVES,DELETE_DRIVE) "
					+ "VALUES (2, '"+IPermissions.Roles.MANAGER+"', 1, 1, 1, 1"
					+",1, 1, 1"
					+",1, 1, 1"
					+",1, 0, 0)";
			dbService.sqlExecute(SQL);
		}catch(Exception e) {
			LogService.log("RT.addRoles failed for role Manager: "+e.getMessage(), Level.SEVERE);
		}
		//EDITOR
		try {
			String SQL = "INSERT INTO rolePermissions(roleNumber,roleName,CREATE_FILES,READ_FILES,UPLOAD_FILES,DELETE_FILES"
					+",CREATE_SHARES,VIEW_ALL_SHARES,DELETE_SHARES,CREATE_USER,REMOVE_USER,EDIT_ROLE"
					+",CREATE_DRIVE,VIEW_ALL_DRIVES,DELETE_DRIVE) "
					+ "VALUES (3, '"+IPermissions.Roles.EDITOR+"', 1, 1, 1, 0"
					+",1, 0, 0"
					+",0, 0, 0"
					+",0, 0, 0)";
			dbService.sqlExecute(SQL);
		}catch(Exception e) {
			LogService.log("RT.addRoles failed for role Editor: "+e.getMessage(), Level.SEVERE);
		}
		//PUBLISHER
		try {
			String SQL = "INSERT INTO rolePermissions(roleNumber,roleName,CREATE_FILES,READ_FILES,UPLOAD_FILES,DELETE_FILES"
					+",CREATE_SHARES,VIEW_ALL_SHARES,DELETE_SHARES,CREATE_USER,REMOVE_USER,EDIT_ROLE"
					+",CREATE_DRIVE,VIEW_ALL_DRIVES,DELETE_DRIVE) "
					+ "VALUES (4, '"+IPermissions.Roles.PUBLISHER+"', 1, 1, 1, 0"
					+",0, 0, 0"
					+",0, 0, 0"
					+",0, 0, 0)";
			dbService.sqlExecute(SQL);
		}catch(Exception e) {
			LogService.log("RT.addRoles failed for role Publisher: "+e.getMessage(), Level.SEVERE);
		}
		//GUEST
		try {
			String SQL = "INSERT INTO rolePermissions(roleNumber,roleName,CREATE_FILES,READ_FILES,UPLOAD_FILES,DELETE_FILES"
					+",CREATE_SHARES,VIEW_ALL_SHARES,DELETE_SHARES,CREATE_USER,REMOVE_USER,EDIT_ROLE"
					+",CREATE_DRIVE,VIEW_ALL_DRIVES,DELETE_DRIVE) "
					+ "VALUES (5, '"+IPermissions.Roles.GUEST+"', 0, 1, 0, 0"
					+",0, 0, 0"
					+",0, 0, 0"
					+",0, 0, 0)";
			dbService.sqlExecute(SQL);
		}catch(Exception e) {
			LogService.log("RT.addRoles failed for role Guest: "+e.getMessage(), Level.SEVERE);
		}
	}
	
	/**
	 * Reads ROLENUMBER from the first result row, so the lookup relies on the result map using
	 * upper-case column names. For example, MANAGER as seeded by addRoles gives 2. Any exception,
	 * including no matching row or a non-numeric value, gives -1.
	 */
	public int getNumberFromRole(IPermissions.Roles role) {
		try {
			String SQL = select+" "+"roleNumber"+" "+from+" "
					+"rolePermissions"+" "
					+where+"roleName"+"="+"'"+role+"'";
			Map<String, String> res = (Map) dbService.sqlQuery(SQL).get(0);
			return Integer.parseInt( res.get("roleNumber".toUpperCase()) );
		}catch(Exception e) {
			LogService.log("RT.GNFR: Unable to determine integer value of role "+role, Level.SEVERE);
			return -1;
		}
    }
	
	/**
	 * Maps the stored name back through five literal cases, and any other text gives
	 * NO_ROLE_FOUND. If the column is missing, the switch on a null string throws, and the catch
	 * also turns that into NO_ROLE_FOUND.
	 */
	public IPermissions.Roles getRoleFromNumber(int roleNumber) {
		try {
			String SQL = select+" "+"roleName"+" "+from+" "
					+"rolePermissions"+" "
					+where+"roleNumber"+"="+roleNumber;
			Map<String, String> res = (Map) dbService.sqlQuery(SQL).get(0);
			switch(res.get("roleName".toUpperCase())) {
				case "ADMIN": return IPermissions.Roles.ADMIN;
				case "MANAGER": return IPermissions.Roles.MANAGER;
				case "EDITOR": return IPermissions.Roles.EDITOR;
				case "PUBLISHER": return IPermissions.Roles.PUBLISHER;
				case "GUEST": return IPermissions.Roles.GUEST;
				default: return IPermissions.Roles.NO_ROLE_FOUND;
			}
		}catch(Exception e) {
			LogService.log("RT.GRFN: No role found with number: "+roleNumber, Level.SEVERE);
			return IPermissions.Roles.NO_ROLE_FOUND;
		}
    }
	
	/**
	 * Returns every column of the first matching row; on any failure it returns an empty map,
	 * never null.
	 */
	public Map<String, String> getPermissionsForRole(int roleNumber) {
		try {
			String SQL = select+" "+" * "+" "+from+" "
					+"rolePermissions"+" "
					+where+"roleNumber"+" "
					+"="+roleNumber;
			return (Map) dbService.sqlQuery(SQL).get(0);
		}catch(Exception e) {
			LogService.log("RT.GPFR: Something failed getting permissions for role "+roleNumber, Level.SEVERE);
			return new HashMap<>();
		}
	}

	/**
	 * Sets CREATE_SHARES to 1 for role number 4, the publisher row from addRoles; rerunning it
	 * leaves the same state, and it changes nothing if that row is absent.
	 */
	public void applyUpdates() {
		//Add CREATE_SHARES to PUBLISHER role
		try {
			String SQL_Update = "UPDATE "+"rolePermissions"+" "
					+"SET "+"CREATE_SHARES"+"=1 "
					+"WHERE "+"roleNumber"+"=4";
			dbService.sqlExecute(SQL_Update);
		}catch(Exception e) {
			LogService.log("RT.applyUpdates failed for Publisher.1: "+e.getMessage(), Level.SEVERE);
		}
		
	}
}
