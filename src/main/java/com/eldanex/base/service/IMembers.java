/*
 * Exposes MemberField.MEMBERID's enum name, "MEMBERID", as a String key.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.MemberConstants;

public interface IMembers extends MemberConstants
{
	public String MEMBERID = MemberField.MEMBERID.name();

}
