package com.eldanex.base.service;

/**
 * What a receive does when the target file already exists.
 */
public interface IVersion
{
	public enum RECEIVEFILEEXISTPOLICY
	{
		BACKUP,
		OVERWRITE
	}

	/**
	 * Labels in the order of RECEIVEFILEEXISTPOLICY: [0] BACKUP, [1] OVERWRITE.
	 */
	public final String[] policyStrings = {
			"Backup existing file", // 0
			"Overwrite existing file" // 1
	};
}
