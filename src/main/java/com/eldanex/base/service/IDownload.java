/*
 * Holds constants that choose how download folders are named: algorithm numbers, their display
 * labels, default choices and two setting key names.
 */
package com.eldanex.base.service;

public interface IDownload
{
	/**
	 * Each index equals a DOWNLOAD_FOLDER_ALGO_* value, so ALGO_SENDERID (2) reads "Sender Id".
	 * Index 4, "Subject", has no named constant.
	 */
	public final String[] folderAlgorithmStrings = {
			"Sender Id/Subject - Id", // 0 
			"Sender Id/Subject", // 1
			"Sender Id", // 2
			"Subject - Id", // 3
			"Subject", // 4
			"None" // 5
	};

	public boolean	DOWNLOAD_FOLDER_INC_SELFID_DEFAULT			= true;

	public int		DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT_ID	= 0;

	public int		DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT		= 1;

	public int		DOWNLOAD_FOLDER_ALGO_SENDERID				= 2;

	public int		DOWNLOAD_FOLDER_ALGO_SUBJECT				= 3;

	public int		DOWNLOAD_FOLDER_ALGO_NONE					= 5;

	public int		DOWNLOAD_FOLDER_ALGO_DEFAULT				= DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT_ID;

	public String	DOWNLOAD_FOLDER_INC_SELFID					= "DOWNLOAD_FOLDER_INC_SELFID";

	public String	DOWNLOAD_FOLDER_ALGO						= "DOWNLOAD_FOLDER_ALGO";

}
