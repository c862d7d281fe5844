package com.eldanex.common.user;

/**
 * The property names of a user account (AccountBean).
 */
public interface IUserInfo {
	public enum USERPROPS {
		FNAME, LNAME, EMAIL, PASSWORD, PASSWORD_UNENC, ROLE, USERID
	}
}
