/*
 * Stores file records, per-device deletion records and sync-folder records in SQL tables, building
 * every statement as a string and running it through the shared IDatabaseService. The constructor
 * creates the three tables, adds the URIID column and primary key to a files table that lacks
 * them, and builds five indexes, each in its own try so it can run against an existing schema.
 * Writes go through sqlExecute, single-row lookups through SqlUtils.runQuery returning the first
 * row or an empty map, and larger reads return a PagedResult built from the finished statement and
 * a page size. queryFiles ties the files table to the transfer-log and members tables: a pending
 * file is one with no matching transfer-log row, which is why insertFile clears transfer logs when
 * it stores a pending-send file. Writes, counts and single-row lookups catch and discard
 * exceptions and return false, 0 or an empty map, while the list and page methods do not catch.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements IFile and ISQL, whose constants supply the table names, column names, status codes
 * and SQL keywords used unqualified below, such as TABLE_FILES, select, from, where and and.
 */
public final class FilesTable implements IFile, ISQL {

	/**
	 * Runs every DDL and DML statement and backs each PagedResult; set once in the constructor.
	 */
	private IDatabaseService database;
	/**
	 * Gives access to the transfer-log service used by insertFile and the members service used by
	 * queryFiles.
	 */
	private ISQLService      sqlService;

	/**
	 * Builds the schema before any other method runs: files table, deleted-files table, the URIID
	 * column and primary key for a files table without them, the sync-folders table, then five
	 * indexes. Each statement sits in its own try, so a failure in one still lets the rest run;
	 * the same statements also appear in createFilesTable, alterFilesTable and
	 * createSyncFoldersTable.
	 */
	private FilesTable(final ISQLService service, final IDatabaseService database) {
		this.database = database;
		this.sqlService = service;

		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_FILES);
				cmd.append(" (");
				// SPACEID and FILEID form the primary key declared below, so a file id may exist
				// once per space and a second insert of the same pair fails.
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40) NOT NULL,");
				cmd.append(IFile.FILEID).append(" ").append(ISQL.varchar).append("(40) NOT NULL, ");
				cmd.append(IFile.FILENAME).append(" ").append(ISQL.longtext).append(" NOT NULL, ");
				cmd.append(IFile.SIZE).append(" ").append(ISQL.bigint).append(" NOT NULL, ");
				cmd.append(IFile.URI).append(" ").append(ISQL.longtext).append(" NOT NULL, ");
				cmd.append(ISpace.OWNER).append(" ").append(ISQL.varchar).append("(75) NOT NULL, ");
				cmd.append(IFile.STATUS).append(" ").append(ISQL.tinyint).append(" NOT NULL, ");
				cmd.append(IFile.CREATED).append(" ").append(ISQL.bigint).append(" NOT NULL, ");
				// URIID is the only nullable column; the ALTER below adds it to an existing table,
				// where earlier rows get null, while insertFile always writes a 36-character UUID
				// string, which fits in varchar(40).
				cmd.append(IFile.URIID).append(" ").append(ISQL.varchar).append("(40)");
				cmd.append(", primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(")");
				cmd.append(")");

				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}

		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_FILESDELETED);
				cmd.append(" (");
				// The deleted-files key includes DEVICEID, so one deletion is recorded once per
				// device and a second insert for the same space, file and device fails.
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.FILEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IUser.DEVICEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.CREATED).append(" ").append(ISQL.bigint);
				cmd.append(", primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(", ").append(IUser.DEVICEID).append(")");
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}		
		
		{
			try {
				StringBuilder cmd = new StringBuilder();

				// Adds URIID to a files table that lacks it; add IF NOT EXISTS turns the statement
				// into a no-op when the column is already present. Throwable is caught here, wider
				// than the Exception caught around the CREATE statements.
				cmd.append(ISQL.alter).append("  ").append(ISQL.table).append(" ").append(TABLE_FILES).append(" add IF NOT EXISTS ").append(IFile.URIID).append(" ").append(ISQL.varchar).append("(40)");
				database.sqlExecute(cmd.toString());
			}
			catch (Throwable e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();

				// Adds the primary key to a files table that has none; when a key already exists
				// the database rejects the statement and the catch lets construction continue.
				cmd.append(ISQL.alter).append("  ").append(ISQL.table).append(" ").append(TABLE_FILES).append(" add primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(")");
				database.sqlExecute(cmd.toString());
			}
			catch (Throwable e) {
			}
		}		
		
		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_SYNCFOLDERS);
				cmd.append(" (");
				// Sync folders have no NOT NULL columns and no primary key, so the same space and
				// folder id can be inserted more than once.
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.FOLDERID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.URI).append(" ").append(ISQL.longtext).append(", ");
				cmd.append(IFile.COUNT).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.SIZE).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.MODIFIED).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.STATUS).append(" ").append(ISQL.tinyint);
				cmd.append(")");

				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}

		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				// The index name is index_ plus TABLE_FILES plus 1; on SPACEID and URIID it covers
				// lookups of a space's files by the UUID that insertFile derives from the
				// location.
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("1 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.URIID);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				// Covers filters on STATUS, alone or with the owner column.
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("2 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(IFile.STATUS);
				cmd.append(",");
				cmd.append(IFile.OWNER);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				// SPACEID then STATUS matches the space-and-status filters of listFilesByStatus,
				// listFilesByStatusLimited and the files-table branches of queryFiles.
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("3 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.STATUS);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				// SPACEID then STATUS on sync folders matches findSyncFolderByStatus and
				// pageSyncFoldersByStatus.
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_SYNCFOLDERS).append("1 on ").append(TABLE_SYNCFOLDERS);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.STATUS);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				// SPACEID then FOLDERID matches the lookups in findSyncFolder, updateSyncFolder
				// and deleteSyncFolder.
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_SYNCFOLDERS).append("2 on ").append(TABLE_SYNCFOLDERS);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.FOLDERID);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		
	}

	/**
	 * Creates the files and deleted-files tables with the same definitions as the constructor; if
	 * not exists leaves existing tables unchanged on a repeated call, and any error is discarded.
	 */
	private void createFilesTable() {
		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_FILES);
				cmd.append(" (");
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40) NOT NULL,");
				cmd.append(IFile.FILEID).append(" ").append(ISQL.varchar).append("(40) NOT NULL, ");
				cmd.append(IFile.FILENAME).append(" ").append(ISQL.longtext).append(" NOT NULL, ");
				cmd.append(IFile.SIZE).append(" ").append(ISQL.bigint).append(" NOT NULL, ");
				cmd.append(IFile.URI).append(" ").append(ISQL.longtext).append(" NOT NULL, ");
				cmd.append(ISpace.OWNER).append(" ").append(ISQL.varchar).append("(75) NOT NULL, ");
				cmd.append(IFile.STATUS).append(" ").append(ISQL.tinyint).append(" NOT NULL, ");
				cmd.append(IFile.CREATED).append(" ").append(ISQL.bigint).append(" NOT NULL, ");
				cmd.append(IFile.URIID).append(" ").append(ISQL.varchar).append("(40)");
				cmd.append(", primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(")");
				cmd.append(")");

				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}

		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_FILESDELETED);
				cmd.append(" (");
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.FILEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IUser.DEVICEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.CREATED).append(" ").append(ISQL.bigint);
				cmd.append(", primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(", ").append(IUser.DEVICEID).append(")");
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}		
	}
	
	/**
	 * Repeats the constructor's two ALTER statements; the primary-key statement fails whenever a
	 * key is already present, which the Throwable catch absorbs.
	 */
	private void alterFilesTable() {
		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.alter).append("  ").append(ISQL.table).append(" ").append(TABLE_FILES).append(" add IF NOT EXISTS ").append(IFile.URIID).append(" ").append(ISQL.varchar).append("(40)");
				database.sqlExecute(cmd.toString());
			}
			catch (Throwable e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.alter).append("  ").append(ISQL.table).append(" ").append(TABLE_FILES).append(" add primary key(").append(ISpace.SPACEID).append(", ").append(IFile.FILEID).append(")");
				database.sqlExecute(cmd.toString());
			}
			catch (Throwable e) {
			}
		}		

	}
	
	/**
	 * Creates the sync-folders table and all five indexes, three of them on the files table, so
	 * createFilesTable has to run first or those three CREATE INDEX statements fail and the
	 * failure is discarded.
	 */
	private void createSyncFoldersTable() {

		{
			try {
				StringBuilder cmd = new StringBuilder();

				cmd.append(ISQL.create);
				cmd.append(" ").append(ISQL.table).append(" if not exists ");
				cmd.append(TABLE_SYNCFOLDERS);
				cmd.append(" (");
				cmd.append(ISpace.SPACEID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.FOLDERID).append(" ").append(ISQL.varchar).append("(40), ");
				cmd.append(IFile.URI).append(" ").append(ISQL.longtext).append(", ");
				cmd.append(IFile.COUNT).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.SIZE).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.MODIFIED).append(" ").append(ISQL.bigint).append(", ");
				cmd.append(IFile.STATUS).append(" ").append(ISQL.tinyint);
				cmd.append(")");

				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}

		
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("1 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.URIID);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("2 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(IFile.STATUS);
				cmd.append(",");
				cmd.append(IFile.OWNER);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_FILES).append("3 on ").append(TABLE_FILES);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.STATUS);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_SYNCFOLDERS).append("1 on ").append(TABLE_SYNCFOLDERS);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.STATUS);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
		{
			try {
				StringBuilder cmd = new StringBuilder();
				
				cmd.append(ISQL.create).append(" ").append(ISQL.index).append(" if not exists index_").append(TABLE_SYNCFOLDERS).append("2 on ").append(TABLE_SYNCFOLDERS);
				cmd.append("(");
				cmd.append(ISpace.SPACEID);
				cmd.append(",");
				cmd.append(IFile.FOLDERID);
				cmd.append(")");
				
				database.sqlExecute(cmd.toString());
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Inserts one file row and returns true only when the insert and, for a pending-send file, the
	 * transfer-log cleanup both finish without an exception. A null id, name, owner or location,
	 * or an empty location, throws RuntimeException before any SQL runs; a duplicate SPACEID and
	 * FILEID fails on the primary key and returns false.
	 */
	private boolean insertFile(String spaceid, String fileid, String filename, long size, String location, long created, String owner, byte status) {

		boolean added = false;

		if (spaceid == null || fileid == null || filename == null || owner == null || location == null || location.isEmpty()) {
			throw new RuntimeException("Invalid data." + "spaceid:" + spaceid + ", " + "fileid:" + fileid + ", " + "name:" + filename + ", " + "location:" + location + ", "
					+ "owner:" + owner);
		}

		try {
			StringBuilder cmd = new StringBuilder();

			cmd.append(ISQL.insert).append(" into ").append(TABLE_FILES);
			cmd.append(" (");
			cmd.append(ISpace.SPACEID).append(",");
			cmd.append(IFile.FILEID).append(",");
			cmd.append(IFile.FILENAME).append(",");
			cmd.append(IFile.SIZE).append(",");
			cmd.append(IFile.URI).append(",");
			cmd.append(IFile.OWNER).append(",");
			cmd.append(IFile.STATUS).append(",");
			cmd.append(IFile.CREATED).append(",");
			cmd.append(IFile.URIID);
			cmd.append(")");

			cmd.append("  VALUES ");
			// Text values are quoted and passed through SqlUtils.escapeSql; size, status and
			// created are appended as plain decimal numbers, so status 1 is written as 1.
			cmd.append("('").append(SqlUtils.escapeSql(spaceid)).append("','").append(SqlUtils.escapeSql(fileid)).append("',");
			cmd.append("'").append(SqlUtils.escapeSql(filename)).append("',");
			cmd.append(size).append(",");
			cmd.append("'").append(SqlUtils.escapeSql(location)).append("',");
			cmd.append("'").append(SqlUtils.escapeSql(owner)).append("',");
			cmd.append(status).append(",");
			cmd.append(created).append(",");
			// the uri id is a name-based UUID derived from the location
			cmd.append("'").append(UUID.nameUUIDFromBytes(location.getBytes()).toString()).append("'");
			// nameUUIDFromBytes returns the same UUID for the same bytes, so two files at one
			// location share a URIID; getBytes uses the platform default charset.
			cmd.append(")");

			database.sqlExecute(cmd.toString());

			// queryFiles treats a file as pending only while no transfer-log row exists for it, so
			// old logs for this space and file are removed to make the file pending again.
			if(status == IFile.FILE_STATUS_PENDING_SEND) {
				this.sqlService.getXferLogService().deleteXferLogs(spaceid, fileid);	
			}
			
			added = true;

		}
		catch (Exception e) {
		}

		return added;
	}

	/**
	 * Builds a template with a $ marker plus the column name inside each pair of quotes, then
	 * String.replace swaps in the escaped ids; ids s1 and f1 give SPACEID='s1' and FILEID='f1'.
	 * Deleting a missing row changes nothing, and deleted-files and sync-folder rows are left in
	 * place.
	 */
	private void deleteFile(String spaceId, String fileId) {
		try {
			StringBuilder cmd = new StringBuilder();

			cmd.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='$")
					.append(ISpace.SPACEID).append("' and ").append(IFile.FILEID).append("='$").append(IFile.FILEID).append("'");

			database.sqlExecute(cmd.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$" + IFile.FILEID, SqlUtils.escapeSql(fileId)));
		}
		catch (Exception e) {
		}
	}

	/**
	 * Removes every file row of one space by the same marker replacement; the space's deletion
	 * records and sync folders are removed separately by deleteFilesDeletedBySpace and
	 * deleteSyncFoldersBySpace.
	 */
	private void deleteFilesBySpace(String spaceId) {
		try {
			StringBuilder cmd = new StringBuilder();

			cmd.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='$")
					.append(ISpace.SPACEID).append("'");

			database.sqlExecute(cmd.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)));
		}
		catch (Exception e) {

		}

	}

	/**
	 * Returns all file rows of a space as column-to-value maps, sorted by the caller's column.
	 * orderby is inserted as given, unquoted and unescaped, so it must be a column name; with
	 * orderby created and asc false the query ends order by created desc. Exceptions from
	 * SqlUtils.runQuery reach the caller.
	 */
	private List<Map<String, String>> listFiles(String spaceId, String orderby, boolean asc) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID)
				.append("= '$").append(ISpace.SPACEID).append("' order by $ORDERBY $ORDERASC");

		List<Map<String, String>> files = null;

		if (asc) {
			files = SqlUtils.runQuery(sb.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$ORDERBY", orderby).replace("$ORDERASC", "asc"), database);
		}
		else {
			files = SqlUtils.runQuery(sb.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$ORDERBY", orderby).replace("$ORDERASC", "desc"), database);
		}

		return files;
	}

	/**
	 * Like listFiles but restricted to one status and capped at limit rows; both are appended as
	 * numbers, so status 2 and limit 50 add STATUS=2 before the order by and limit 50 after it.
	 */
	private List<Map<String, String>> listFilesByStatusLimited(String spaceId, String orderby, boolean asc, byte status, int limit) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID)
				.append("= '$").append(ISpace.SPACEID).append("' and ").append(IFile.STATUS).append("=").append(status).append(" order by $ORDERBY $ORDERASC limit ").append(limit);

		List<Map<String, String>> files = null;

		if (asc) {
			files = SqlUtils.runQuery(sb.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$ORDERBY", orderby).replace("$ORDERASC", "asc"), database);
		}
		else {
			files = SqlUtils.runQuery(sb.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$ORDERBY", orderby).replace("$ORDERASC", "desc"), database);
		}
		return files;
	}

	/**
	 * Counts the space's file ids through sqlRecordCount; any exception leaves count at 0, so a
	 * failed query looks the same as an empty space.
	 */
	private int countFiles(String spaceId) {

		int count = 0;

		try {
			StringBuilder cmd = new StringBuilder();

			cmd.append(select).append(" ").append("count(").append(TABLE_FILES).append(".").append(IFile.FILEID).append(")");
			cmd.append(" ").append(from).append(" ").append(TABLE_FILES);
			cmd.append(" ").append(where).append(" ").append(TABLE_FILES).append(".").append(ISpace.SPACEID).append("='$").append(ISpace.SPACEID).append("'");

			count = database.sqlRecordCount(cmd.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)));
		}
		catch (Exception e) {

		}

		return count;
	}

	/**
	 * Returns the rows of one space with one status, oldest CREATED first; the status marker is
	 * replaced with Byte.toString(status), so status 3 gives STATUS = 3.
	 */
	private List<Map<String, String>> listFilesByStatus(String spaceId, byte status) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID)
				.append("= '$").append(ISpace.SPACEID).append("' and ").append(IFile.STATUS).append(" = $").append(IFile.STATUS).append(" order by ").append(IFile.CREATED)
				.append(" asc");

		List<Map<String, String>> files = null;

		files = SqlUtils.runQuery(sb.toString().replace("$" + ISpace.SPACEID, SqlUtils.escapeSql(spaceId)).replace("$" + IFile.STATUS, Byte.toString(status)), database);

		return files;
	}

	/**
	 * Pages through the files of every space that the spaces table lists with PARENTSPACEID equal
	 * to the given id, ordered by CREATED in the chosen direction; the statement and pageSize go
	 * to PagedResult, which this method does not wrap in a try.
	 */
	private IPagedResult pageSubspaceFiles(String parentSpaceId, long pageSize, boolean asc) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID);
		sb.append(" IN (");
		sb.append(ISQL.select).append(" ").append(ISpace.SPACEID).append(" ").append(ISQL.from).append(" ").append(TABLE_SPACES).append(" ").append(ISQL.where);
		sb.append(" ").append(ISpace.PARENTSPACEID).append("='").append(SqlUtils.escapeSql(parentSpaceId)).append("')");
		sb.append(" order by ").append(IFile.CREATED);
		if (asc) {
			sb.append(" asc");
		}
		else {
			sb.append(" desc");
		}

		IPagedResult filesPage = new PagedResult(database, sb.toString(), pageSize);

		return filesPage;
	}

	/**
	 * Looks up a file by exact URI among spaces whose PARENTSPACEID equals the subSpaceId
	 * argument. With several matches the first returned row wins, and with no order by the
	 * database decides which that is; no match or any exception gives an empty map of capacity 0,
	 * so callers test isEmpty rather than null.
	 */
	private Map<String, String> findFileByUri(String subSpaceId, String uri) {
		{
			StringBuilder sb = new StringBuilder();

			sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES);
			sb.append(" ").append(ISQL.where);

			sb.append(" ").append(IFile.URI).append("='").append(SqlUtils.escapeSql(uri)).append("' ").append(and).append(" ").append(ISpace.SPACEID);
			sb.append(" IN ");
			sb.append("(");
			sb.append(ISQL.select).append(" ").append(ISpace.SPACEID).append(" ").append(ISQL.from).append(" ").append(TABLE_SPACES).append(" ").append(ISQL.where);
			sb.append(" ").append(ISpace.PARENTSPACEID).append("='").append(SqlUtils.escapeSql(subSpaceId)).append("')");

			try {
				List<Map<String, String>> files = SqlUtils.runQuery(sb.toString(), database);
				if (!files.isEmpty()) {
					return files.get(0);
				}
			}
			catch (Exception e) {
			}

			return new HashMap<String, String>(0);
		}
	}

	/**
	 * Pages all files of one space with no order by, so page contents follow whatever order the
	 * database returns.
	 */
	private IPagedResult pageFiles(String spaceId, long pageSize) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID)
				.append("= '").append(SqlUtils.escapeSql(spaceId)).append("'");

		IPagedResult filesPage = new PagedResult(database, sb.toString(), pageSize);

		return filesPage;

	}

	/**
	 * Builds one of three queries chosen by status and hands it to PagedResult. A null spaceId,
	 * userId or deviceId drops that filter, and fromTime and to bound the CREATED column as
	 * fromTime < CREATED <= to; a status matching none of the three branches leaves cmd empty.
	 */
	private IPagedResult queryFiles(final String spaceId, final String userId, final String deviceId, final byte status, final long pageSize, long fromTime, long to, final String orderBy, 
			final boolean ascending) {

		StringBuilder cmd = new StringBuilder();

		// All files: each optional filter is joined with where when it is the first condition and
		// and otherwise. With spaceId null, fromTime 100 and to 200 the clause reads where
		// files.CREATED>100 and files.CREATED<=200; zero or negative times add nothing in this
		// branch.
		if (status == FILE_STATUS_ALLFILES) {

			cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_FILES);

			if (spaceId != null) {
				cmd.append(" ").append(where).append(" ");
				cmd.append(TABLE_FILES).append(".").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceId)).append("'");
			}			

			if (fromTime > 0) {
				cmd.append(" ").append(spaceId == null ? where : and).append(" ").append(TABLE_FILES).append(".").append(IFile.CREATED).append(">").append(fromTime);
			}
			if (to > 0) {
				cmd.append(" ").append(spaceId == null && fromTime <= 0 ? where : and).append(" ").append(TABLE_FILES).append(".").append(IFile.CREATED).append("<=").append(to);
			}			

			// orderBy is prefixed with the files table name and appended as given; null leaves the
			// order to the database.
			if (orderBy != null) {
				cmd.append(" order by ").append(TABLE_FILES).append(".").append(orderBy);
				if (ascending) {
					cmd.append(" asc");
				}
				else {
					cmd.append(" desc");
				}
			}
		}
		else if (status == FILE_STATUS_PENDING_SEND || status == FILE_STATUS_PENDING_RECEIVE) {

			// Pending files: an implicit join with the spaces table keeps only files whose space
			// has a row there, then the status filter is applied.
			cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_FILES).append(",").append(TABLE_SPACES);
			cmd.append(" ").append(where).append(" ");

			cmd.append(TABLE_FILES).append(".").append(ISpace.SPACEID).append("=").append(TABLE_SPACES).append(".").append(ISpace.SPACEID);
			cmd.append(" ").append(and).append(" ");
			cmd.append(TABLE_FILES).append(".").append(IFile.STATUS).append("=").append(status);

			if (spaceId != null) {
				cmd.append(" ").append(and).append(" ");
				cmd.append(TABLE_FILES).append(".").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceId)).append("'");
			}
			
			// The membership condition is added only when getMembers(spaceId) returns a non-empty
			// result; it then requires a member row for the given space, or for each file's own
			// space when spaceId is null.
			if(sqlService.getMembersService().getMembers(spaceId).isEmpty() == false)
			{	
					cmd.append(" ").append(and).append(" ").append(exists).append("(");
					cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_MEMBERS).append(" ").append(where).append(" ");
					
					if (spaceId != null) {
						cmd.append(" ").append(TABLE_MEMBERS).append(".").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceId)).append("'");
					}
					else {
						cmd.append(" ").append(TABLE_MEMBERS).append(".").append(ISpace.SPACEID).append("=").append(TABLE_FILES).append(".").append(ISpace.SPACEID);
					}
									
					// A deviceId of null or % in any case means any device and skips the device
					// filter; userId narrows members only when deviceId is null, not when it is %.
					if (deviceId != null && deviceId.equalsIgnoreCase("%") == false) {
						cmd.append(" ").append(and).append(" ").append(TABLE_MEMBERS).append(".").append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(deviceId)).append("'");
					}
					
					if (deviceId == null) {
						if (userId != null) {
							cmd.append(" ").append(and).append(" ");
							// userId is compared with LIKE, so % and _ in it act as SQL wildcards;
							// a userId of % matches every user.
							cmd.append(" ").append(TABLE_MEMBERS).append(".").append(IUser.USERID).append(" LIKE '").append(SqlUtils.escapeSql(userId)).append("'");
						}
					}
					
					cmd.append(")");
			}
			
			// A file stays in the result only when no transfer-log row has its FILEID for the same
			// space and, when given, the same user pattern and device; once such a log row exists
			// the file drops out.
			cmd.append(" ").append(and).append(" ").append(not).append(" ").append(exists).append("(");
			cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_XFERLOG).append(" ").append(where).append(" ");
			cmd.append(TABLE_XFERLOG).append(".").append(IFile.FILEID).append("=").append(TABLE_FILES).append(".").append(IFile.FILEID);
			
			if (userId != null) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(IUser.USERID).append(" LIKE '").append(SqlUtils.escapeSql(userId)).append("'");
			}
			if (deviceId != null && deviceId.equalsIgnoreCase("%") == false) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(deviceId)).append("'");
			}
						
			if (spaceId != null) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceId)).append("'");
			}
			else {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(ISpace.SPACEID).append("=").append(TABLE_FILES).append(".").append(ISpace.SPACEID);
			}
			
			cmd.append(")");

			// Unlike the all-files branch, these bounds test != 0, so a negative fromTime or to is
			// applied; this branch appends no order by, so orderBy and ascending have no effect.
			if (fromTime != 0) {
				cmd.append(" ").append(and).append(" ").append(TABLE_FILES).append(".").append(IFile.CREATED).append(">").append(fromTime);
			}
			if (to != 0) {
				cmd.append(" ").append(and).append(" ").append(TABLE_FILES).append(".").append(IFile.CREATED).append("<=").append(to);
			}			
		}
		else if (status == FILE_STATUS_SENT || status == FILE_STATUS_RECEIVED) {

			// Sent or received: rows come from the transfer log itself, not the files table,
			// filtered by its STATUS and then the optional space, user pattern and CREATED bounds.
			cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_XFERLOG).append(" ").append(where);
			cmd.append(" ").append(TABLE_XFERLOG).append(".").append(IFile.STATUS).append("=").append(status);

			if (spaceId != null) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceId)).append("'");
			}	
						
			if (userId != null) {
				cmd.append(" ").append(and).append(" ");
				cmd.append(" ").append(TABLE_XFERLOG).append(".").append(IUser.USERID).append(" LIKE '").append(SqlUtils.escapeSql(userId)).append("'");
			}			
			
			if (fromTime != 0) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(IFile.CREATED).append(">").append(fromTime);
			}
			if (to != 0) {
				cmd.append(" ").append(and).append(" ").append(TABLE_XFERLOG).append(".").append(IFile.CREATED).append("<=").append(to);
			}
						
			if (orderBy != null) {
				cmd.append(" order by ").append(TABLE_XFERLOG).append(".").append(orderBy);
				if (ascending) {
					cmd.append(" asc");
				}
				else {
					cmd.append(" desc");
				}
			}

		}

		System.out.println("com.eldanex.persistence.sql.impl.FilesTable.getFiles():" + cmd.toString());

		// The finished statement and pageSize go to PagedResult; this method sends nothing to the
		// database itself.
		IPagedResult filesPage = new PagedResult(database, cmd.toString(), pageSize);

		return filesPage;

	}

	/**
	 * Finds the first row in a space whose column equals value compared as quoted text; column is
	 * inserted unescaped and must be a column name. No row or an exception gives an empty map.
	 */
	private Map<String, String> findFile(String spaceid, String column, String value) {
		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" * ").append(ISQL.from).append(" ").append(TABLE_FILES).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='")
				.append(SqlUtils.escapeSql(spaceid)).append("' and ").append(column).append("='").append(SqlUtils.escapeSql(value)).append("'");

		try {
			List<Map<String, String>> files = SqlUtils.runQuery(sb.toString(), database);
			if (!files.isEmpty()) {
				return files.get(0);
			}
		}
		catch (Exception e) {
		}

		return new HashMap<String, String>(0);

	}

	/**
	 * Records that a file was deleted for one device; the three-part primary key makes a repeat
	 * for the same space, file and device fail, and the discarded failure means two calls leave
	 * one row.
	 */
	private void insertFileDeleted(final String spaceid, final String fileid, final String deviceid, final long created) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.insert).append(" into ").append(TABLE_FILESDELETED);
		sb.append(" (");
		sb.append(ISpace.SPACEID).append(",");
		sb.append(IFile.FILEID).append(",");
		sb.append(IUser.DEVICEID).append(",");
		sb.append(IFile.CREATED).append(")");

		sb.append("  VALUES ");
		sb.append("('").append(SqlUtils.escapeSql(spaceid)).append("','").append(SqlUtils.escapeSql(fileid)).append("','").append(SqlUtils.escapeSql(deviceid)).append("',").append(created).append(")");

		try {
			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Clears the deletion records of every device for one space.
	 */
	private void deleteFilesDeletedBySpace(final String spaceid) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ");
		sb.append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("'");

		try {
			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Removes only the record matching all three key parts; records of the same file for other
	 * devices stay.
	 */
	private void deleteFileDeleted(final String spaceid, final String fileid, final String deviceid) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ");
		sb.append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ").append(ISQL.and).append(" ");
		sb.append(IFile.FILEID).append("='").append(SqlUtils.escapeSql(fileid)).append("'  ").append(ISQL.and).append("  ");
		sb.append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(deviceid)).append("'");

		try {
			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}

	}

	/**
	 * Pages one device's deletion records across all spaces, in whatever order the database
	 * returns them.
	 */
	private IPagedResult pageFilesDeleted(final String deviceid, final int pageSize) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" *  ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ");
		sb.append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(deviceid)).append("'");

		IPagedResult filesDeleted = new PagedResult(database, sb.toString(), pageSize);

		return filesDeleted;
	}

	// synch folders

	private void insertSyncFolder(String spaceid, String folderid, String uri, long count, long size, long modified, byte status) {

		// Inserts a sync-folder row; with no primary key nothing rejects a repeated space and
		// folder id, and any error is discarded.
		try {
			StringBuilder cmd = new StringBuilder();

			cmd.append(insert);
			cmd.append(" into ").append(TABLE_SYNCFOLDERS);
			cmd.append(" (");
			cmd.append(ISpace.SPACEID).append(",");
			cmd.append(IFile.FOLDERID).append(",");
			cmd.append(IFile.URI).append(",");
			cmd.append(IFile.COUNT).append(",");
			cmd.append(IFile.SIZE).append(",");
			cmd.append(IFile.MODIFIED).append(",");
			cmd.append(IFile.STATUS).append(")");

			cmd.append("  VALUES ");
			cmd.append("('").append(SqlUtils.escapeSql(spaceid)).append("','").append(SqlUtils.escapeSql(folderid)).append("',");
			cmd.append("'").append(SqlUtils.escapeSql(uri)).append("',");
			cmd.append(count).append(",");
			cmd.append(size).append(",");
			cmd.append(modified).append(",");
			cmd.append(status).append(")");

			database.sqlExecute(cmd.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Removes every sync-folder row of one space.
	 */
	private void deleteSyncFoldersBySpace(String spaceid) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_SYNCFOLDERS).append(" ").append(ISQL.where).append(" ");
		sb.append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("'");

		try {
			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Removes every row with this space and folder id, including repeated ones, since no key
	 * limits them to one.
	 */
	private void deleteSyncFolder(String spaceid, String folderid) {

		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_SYNCFOLDERS).append(" ").append(ISQL.where).append(" ");
		sb.append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ").append(ISQL.and).append(" ");
		sb.append(IFile.FOLDERID).append("='").append(SqlUtils.escapeSql(folderid)).append("'");

		try {
			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes each map entry as column=value: String values are quoted and escaped, anything else
	 * uses its string form, so a Long 5 becomes 5 and a null value becomes the word null. For cols
	 * STATUS=1 and URI=a the set list reads STATUS=1,URI='a' in the map's iteration order; keys
	 * are inserted unescaped and must be column names. An empty map leaves set with no
	 * assignments, the statement fails and the error is discarded.
	 */
	private void updateSyncFolder(String spaceid, final String folderid, final Map<String, Object> cols) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(ISQL.update).append(" ").append(TABLE_SYNCFOLDERS).append(" set ");

			for (Iterator<String> i = cols.keySet().iterator(); i.hasNext();) {
				String fieldname = i.next();

				Object value = cols.get(fieldname);
				sb.append(fieldname).append("=");
				if (value instanceof String) {
					sb.append("'").append(SqlUtils.escapeSql((String) value)).append("'");
				}
				else {
					sb.append(value);
				}

				// The comma goes only between entries, never after the last one.
				if (i.hasNext()) {
					sb.append(",");
				}
			}

			sb.append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ");
			sb.append(and).append(" ").append(IFile.FOLDERID).append("='").append(SqlUtils.escapeSql(folderid)).append("'");

			database.sqlExecute(sb.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the first row for one space and folder id, or an empty map when there is none or the
	 * query fails.
	 */
	private Map<String, String> findSyncFolder(String spaceid, String folderid) {
		StringBuilder sb = new StringBuilder();

		sb.append(ISQL.select).append(" *  ").append(ISQL.from).append(" ").append(TABLE_SYNCFOLDERS).append(" ").append(ISQL.where).append(" ");
		sb.append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ").append(ISQL.and).append(" ");
		sb.append(IFile.FOLDERID).append("='").append(SqlUtils.escapeSql(folderid)).append("'");

		try {
			List<Map<String, String>> folders = SqlUtils.runQuery(sb.toString(), database);
			if (!folders.isEmpty()) {
				return folders.get(0);
			}
		}
		catch (Exception e) {
		}

		return new HashMap<String, String>(0);
	}

	private Map<String, String> findSyncFolderByStatus(String spaceid, byte status) {

		try {

			StringBuilder cmd = new StringBuilder();
			cmd.append(select).append("  *  ").append(from).append(" ").append(TABLE_SYNCFOLDERS);
			cmd.append(" ").append(where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ").append(and).append(" ");
			cmd.append(IFile.STATUS).append("=").append(status).append("  LIMIT 1");

			List<Map<String, String>> calendars = SqlUtils.runQuery(cmd.toString(), database);

			// LIMIT 1 returns at most one row; an empty list makes get(0) throw
			// IndexOutOfBoundsException, which the catch turns into the empty map below.
			return calendars.get(0);
		}
		catch (Exception e) {
		}

		return new HashMap<String, String>(0);
	}

	/**
	 * Pages the sync folders of a space that have one status, ten rows per page as fixed by the
	 * 10L argument.
	 */
	private IPagedResult pageSyncFoldersByStatus(String spaceid, byte status) {

		StringBuilder sb = new StringBuilder();

		sb.append(select).append("  *  ").append(from).append(" ").append(TABLE_SYNCFOLDERS);
		sb.append(" ").append(where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtils.escapeSql(spaceid)).append("' ").append(and).append(" ");
		sb.append(IFile.STATUS).append("=").append(status);

		IPagedResult page = new PagedResult(database, sb.toString(), 10L);

		return page;
	}

}
