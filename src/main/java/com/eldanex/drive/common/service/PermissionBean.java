/*
 * Holds one user's role number, role name and a map of permission flags, with read-only accessors
 * and a text form.
 */
package com.eldanex.drive.common.service;

import java.util.HashMap;
import java.util.Map;

public class PermissionBean {

	String userId;
	String roleName;
	int roleNumber;
	Map<String, Boolean> permissions;

	public PermissionBean() {
		this.roleName = "";
		this.roleNumber = 0;
		this.userId = "";
		this.permissions = new HashMap<String, Boolean>();
	}

	/**
	 * The given map is stored as is, so later changes to it show through this bean.
	 */
	public PermissionBean(String userId, int roleNumber, String roleName, Map<String, Boolean> map) {
		this.userId = userId;
		this.roleName = roleName;
		this.roleNumber = roleNumber;
		this.permissions = map;
	}

	public String getRoleName() {
		return this.roleName;
	}

	public String getUserId() {
		return this.userId;
	}

	public int getRoleNumber() {
		return this.roleNumber;
	}

	/**
	 * A missing key, a null flag or a null map all give false, because the exception is caught.
	 */
	public Boolean isPermissionAvailable(String permission) {
		boolean isAvailable = false;
		try {
			isAvailable = this.permissions.get(permission).booleanValue();
		} catch (Exception e) {
		}
		return isAvailable;
	}

	/**
	 * A null id or role name is replaced by an empty string on the fields themselves. The result
	 * reads, for example, {USERID:u1,ROLENAME:ADMIN}{CREATE_FILES=true}.
	 */
	@Override
	public String toString() {
		if (this.userId == null)
			this.userId = "";
		if (this.roleName == null)
			this.roleName = "";
		return "{USERID:" + this.userId + ",ROLENAME:" + this.roleName + "}" + this.permissions.toString();
	}
}// ~end
