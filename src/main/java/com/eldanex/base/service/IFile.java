/*
 * Gathers file-related constants: map key names taken from FileField, status bytes from
 * FileStatus, retry and batch limits, a filename character class, the ignore pattern and the path
 * separator. Each key is an enum name(), so FILE holds "FILE" and STATUS holds "STATUS", the same
 * text as IEldanex.STATUS. FileService.isPatternAllowed reads fileIgnorePattern.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.FileConstants;

import java.util.regex.Pattern;

public interface IFile extends FileConstants
{
	public String	FILE						= FileField.FILE.name();

	public String	FILENAME					= FileField.FILENAME.name();

	public String	FILEID						= FileField.FILEID.name();

	public String	FOLDERID					= FileField.FOLDERID.name();

	public String	SIZE						= FileField.SIZE.name();

	/**
	 * CREATED, STATUS and MODIFIED also exist in IEldanex, IErrors or IMessage. A class
	 * implementing two of these cannot use the simple name without qualifying it.
	 */
	public String	CREATED						= FileField.CREATED.name();

	public String	URI							= FileField.URI.name();

	public String	URIID						= FileField.URIID.name();

	public String	PARENTURIID					= FileField.PARENTURIID.name();

	public String	STATUS						= FileField.STATUS.name();

	public String	COUNT						= FileField.COUNT.name();

	public String	COUNTTOTAL					= FileField.COUNTTOTAL.name();

	public String	FILESCOUNT					= FileField.FILESCOUNT.name();

	public String	MODIFIED					= FileField.MODIFIED.name();

	public String	OWNER						= FileField.OWNER.name();

	public String	FILESSIZE					= FileField.FILESSIZE.name();

	public String	TOTALFILESSIZE				= FileField.TOTALFILESSIZE.name();

	public String	COUNTSENT					= FileField.COUNTSENT.name();

	public String	COUNTRECEIVED				= FileField.COUNTRECEIVED.name();

	public String	COUNTPENDINGSEND			= FileField.COUNTPENDINGSEND.name();

	public String	COUNTPENDINGRECEIVE			= FileField.COUNTPENDINGRECEIVE.name();

	/**
	 * The byte values are set by FileStatus.getValue(), not here, so changing them in FileStatus
	 * changes these constants too.
	 */
	public byte		FILE_STATUS_ALLFILES		= FileStatus.FILE_STATUS_ALLFILES.getValue();

	public byte		FILE_STATUS_PENDING_RECEIVE	= FileStatus.FILE_STATUS_PENDING_RECEIVE.getValue();

	public byte		FILE_STATUS_RECEIVING		= FileStatus.FILE_STATUS_RECEIVING.getValue();

	public byte		FILE_STATUS_RECEIVED		= FileStatus.FILE_STATUS_RECEIVED.getValue();

	public byte		FILE_STATUS_RECEIVE_FAILED	= FileStatus.FILE_STATUS_RECEIVE_FAILED.getValue();

	public byte		FILE_STATUS_PENDING_SEND	= FileStatus.FILE_STATUS_PENDING_SEND.getValue();

	public byte		FILE_STATUS_SENDING			= FileStatus.FILE_STATUS_SENDING.getValue();

	public byte		FILE_STATUS_SENT			= FileStatus.FILE_STATUS_SENT.getValue();

	public byte		FILE_STATUS_SEND_FAILED		= FileStatus.FILE_STATUS_SEND_FAILED.getValue();

	public byte		FOLDER_STATUS_PENDING		= FileStatus.FOLDER_STATUS_PENDING.getValue();

	public byte		FOLDER_STATUS_PROCESSED		= FileStatus.FOLDER_STATUS_PROCESSED.getValue();

	public int		FILE_RECEIVE_MAX_FAIL_COUNT	= 5;

	public int		FILE_SEND_MAX_FAIL_COUNT	= 5;

	public int		MAX_FILES_PER_PUSH			= 1000;

	public int		CACHE_RELOAD				= 1;

	/**
	 * A one-character regex class, so find() on "a:b" matches at the colon and on "a.b" finds
	 * nothing.
	 */
	public String	fileNameIllegalChars		= "[\\/:*?\"<>|%]";

	/**
	 * The same Pattern instance as FileConstants.IGNORED_FILE_PATTERN, not a copy.
	 */
	public Pattern	fileIgnorePattern			= FileConstants.IGNORED_FILE_PATTERN;

	public String	SIZE_COMPRESSED				= FileField.SIZE_COMPRESSED.name();

	public String	INTERRUPTED_COUNT			= FileField.INTERRUPTED_COUNT.name();

	/**
	 * Read once from the system property when the interface is initialized: "/" on Unix-like
	 * systems and "\" on Windows.
	 */
	public String	pathSeparator				= System.getProperty( "file.separator" );

}
