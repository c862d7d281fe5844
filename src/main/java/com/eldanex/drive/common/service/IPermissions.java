/*
 * String constants for the permission model: two table names, attribute keys in lower camel case
 * and in upper case, and permission names for files, shares, users and drives. The Roles enum
 * lists five named roles plus a sixth constant, NO_ROLE_FOUND.
 */
package com.eldanex.drive.common.service;

public interface IPermissions {

	public static final String PERMISSIONS_TABLE_NAME = "userPermissions";
	public static final String ROLES_TABLE_NAME = "rolePermissions";
	
	public static final String ROLE_NUMBER = "roleNumber";
	public static final String ROLE_NAME = "roleName";
	public static final String FOLDER = "folder";
	
	public static final String ROLE = "role";
	public static final String PERMISSIONS = "permissions";
	public static final String PERMISSION = "permission";

	/**
	 * These differ from ROLE_NUMBER and ROLE_NAME only in case. Java string comparison is
	 * case-sensitive, so each use must pick the spelling its data was stored with.
	 */
	public static final String ROLENUMBER = "ROLENUMBER";
	public static final String ROLENAME = "ROLENAME";

	// Permissions
	public static final String CREATE_FILES = "CREATE_FILES";
	/**
	 * Each permission's value equals its constant name, so a stored string maps straight back to
	 * the constant.
	 */
	public static final String READ_FILES = "READ_FILES";
	public static final String UPLOAD_FILES = "UPLOAD_FILES";
	public static final String DELETE_FILES = "DELETE_FILES";

	public static final String CREATE_SHARES = "CREATE_SHARES";
	public static final String VIEW_ALL_SHARES = "VIEW_ALL_SHARES";
	public static final String DELETE_SHARES = "DELETE_SHARES";

	public static final String CREATE_USER = "CREATE_USER";
	public static final String REMOVE_USER = "REMOVE_USER";
	public static final String EDIT_ROLE = "EDIT_ROLE";
 
	public static final String CREATE_DRIVE = "CREATE_DRIVE";
	public static final String VIEW_ALL_DRIVES = "VIEW_ALL_DRIVES";
	public static final String DELETE_DRIVE = "DELETE_DRIVE";	
	
	// Roles
	public enum Roles {
		ADMIN,
		MANAGER,
		EDITOR,
		PUBLISHER,
		GUEST,
		NO_ROLE_FOUND
	};
	
}
