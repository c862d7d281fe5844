/*
 * Keeps a per-space log of file transfers in two SQL tables, one for incoming and one for outgoing
 * transfers, whose names come from SqlUtils.appendStringSuffix applied to a base table name and
 * the space id. ensureTables creates both tables and their indexes and applies column upgrades,
 * guarded by per-space preference flags, and insertXfer calls it before each insert. Methods that
 * take a status use the incoming table for pending-receive and received and the outgoing table for
 * pending-send and sent. Each then builds a SQL string, wrapping quoted values in
 * SqlUtils.escapeSql, and runs it through the IDatabaseService. Most database failures are caught,
 * so a missing table shows up as a zero count, an empty list or a delete that does nothing.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public final class XferLogTable implements IUser, ISQL {

	/**
	 * Runs every statement this class issues; it is package-visible, not private.
	 */
	IDatabaseService database;
	/**
	 * Used only by listXfersAllSpaces, to enumerate the spaces whose logs are read.
	 */
	private ISQLService sqlService;

	public XferLogTable(ISQLService sqlService, IDatabaseService database) {
		this.database = database;
		this.sqlService = sqlService;
	}

	/**
	 * subject is the space id, used both as the table-name suffix and in the preference keys. Each
	 * create and index statement uses "if not exists", so running this block again on existing
	 * tables has no effect.
	 */
	public final void ensureTables(String subject, boolean forceCheck) {
		if (forceCheck) {
			PreferencesService.setPref("sxlt-" + subject,
					Boolean.FALSE.toString());
			PreferencesService.setPref("sxlt-updt1-" + subject,
					Boolean.FALSE.toString());
		}
		// The create flag is set only once both tables were created, so a failed create is tried
		// again on the next call. Each upgrade flag is set before its alter runs, so a failed alter
		// is not retried until forceCheck clears the flag. forceCheck clears the create and
		// first-upgrade flags only; the URI upgrade flag keeps its value.
		if (!PreferencesService.getBooleanPref("sxlt-" + subject,
				false)) {
			// Stays true only if both create statements succeed; it decides whether the create
			// flag is stored.
			boolean created = true;
			try {
				String cmd = create
						+ " "
						+ table
						+ " if not exists "
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_IN, subject) + " ("
						+ IFile.FILEID + " " + varchar + "(40) NOT NULL, "
						+ IFile.STATUS + " " + tinyint + " NOT NULL, "
						+ IUser.FROMUSERID + " " + varchar + "(75) NOT NULL, "
						+ IUser.FROMDEVICEID + " " + varchar
						+ "(40) NOT NULL, " + IUser.FROMIP + " " + varchar
						+ "(50), " + IUser.TOUSERID + " " + varchar + "(75), "
						+ IUser.TODEVICEID + " " + varchar + "(40), "
						+ IUser.TOIP + " " + varchar + "(50), "
						+ IFile.CREATED + " " + bigint + " NOT NULL, "
						+ IFile.SIZE + " " + ISQL.bigint + ", " + IUser.BW
						+ " " + integer + ", " + IFile.FILENAME + " "
						+ longtext + ", " + IFile.URI + " " + longtext + ", "
						+ ISpace.SUBJECT + " " + longtext + ", "
						+ IFile.SIZE_COMPRESSED + ISQL.bigint + ")";
				database.sqlExecute(cmd);
			} catch (Exception e) {
				created = false;
			}

			// Index failures are swallowed and do not clear created, so a missing index alone
			// never causes the tables to be created again.
			try {
				database.sqlExecute(ISQL.create + " " + ISQL.index
						+ " if not exists index_"
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_IN, subject) + "1 on "
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_IN, subject) + "("
						+ IFile.FILEID + ")");
			} catch (Exception e) {
				// ignore
			}

			try {
				String cmd = create
						+ " "
						+ table
						+ " if not exists "
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_OUT, subject) + " ("
						+ IFile.FILEID + " " + varchar + "(40) NOT NULL, "
						+ IFile.STATUS + " " + tinyint + " NOT NULL, "
						+ IUser.FROMUSERID + " " + varchar + "(75) NOT NULL, "
						+ IUser.FROMDEVICEID + " " + varchar
						+ "(40) NOT NULL, " + IUser.FROMIP + " " + varchar
						+ "(50), " + IUser.TOUSERID + " " + varchar + "(75), "
						+ IUser.TODEVICEID + " " + varchar + "(40), "
						+ IUser.TOIP + " " + varchar + "(50), "
						+ IFile.CREATED + " " + bigint + " NOT NULL, "
						+ IFile.SIZE + " " + ISQL.bigint + ", " + IUser.BW
						+ " " + integer + ", " + IFile.FILENAME + " "
						+ longtext + ", " + IFile.URI + " " + longtext + ", "
						+ ISpace.SUBJECT + " " + longtext + ", "
						+ IFile.SIZE_COMPRESSED + ISQL.bigint + ")";
				database.sqlExecute(cmd);
			} catch (Exception e) {
				created = false;
			}

			// The outgoing table gets two indexes: file id with recipient device, and recipient
			// user with creation time. These cover lookups by file and device and listings by
			// recipient over a time range.
			try {
				database.sqlExecute(ISQL.create + " " + ISQL.index
						+ " if not exists index_"
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_OUT, subject) + "1 on "
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_OUT, subject) + "("
						+ IFile.FILEID + "," + IUser.TODEVICEID + ")");
			} catch (Exception e) {
				// ignore
			}
			try {
				database.sqlExecute(ISQL.create + " " + ISQL.index
						+ " if not exists index_"
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_OUT, subject) + "2 on "
						+ SqlUtils.appendStringSuffix(
								TABLE_SPACE_XFERLOG_OUT, subject) + "("
						+ IUser.TOUSERID + "," + IFile.CREATED + ")");
			} catch (Exception e) {
				// ignore
			}
			if (created)
				PreferencesService.setPref("sxlt-" + subject,
						Boolean.TRUE.toString());

		}

		// This also runs right after a fresh create, where the column already exists; the alter
		// then fails and addCompressedSizeColumn swallows the error.
		if (!PreferencesService.getBooleanPref("sxlt-updt1-"
				+ subject, false)) {
			PreferencesService.setPref("sxlt-updt1-" + subject,
					Boolean.TRUE.toString());
			addCompressedSizeColumn(subject);
		}

		if (!PreferencesService.getBooleanPref("sxlt-updt2-"
				+ subject, false)) {
			PreferencesService.setPref("sxlt-updt2-" + subject,
					Boolean.TRUE.toString());
			addUriColumn(subject);
		}
	}

	/**
	 * Each table's alter has its own try, so a failure on the incoming table still lets the
	 * outgoing table be altered. Throwable is caught, not just Exception.
	 */
	private void addCompressedSizeColumn(String subject) {
		try {
			database.sqlExecute(
					ISQL.alter
							+ ISQL.table
							+ " "
							+ SqlUtils.appendStringSuffix(
									TABLE_SPACE_XFERLOG_IN, subject) + " add "
							+ IFile.SIZE_COMPRESSED + ISQL.bigint);
		} catch (Throwable e) {
			// column exists
		}
		try {
			database.sqlExecute(
					ISQL.alter
							+ ISQL.table
							+ " "
							+ SqlUtils.appendStringSuffix(
									TABLE_SPACE_XFERLOG_OUT, subject)
							+ " add " + IFile.SIZE_COMPRESSED + ISQL.bigint);
		} catch (Throwable e) {

			// column exists
		}
	}

	/**
	 * Same pattern as addCompressedSizeColumn: one independent alter per table, with every failure
	 * ignored.
	 */
	private void addUriColumn(String subject) {
		try {
			database.sqlExecute(ISQL.alter + ISQL.table + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, subject)
					+ " add " + IFile.URI + ISQL.longtext);
		} catch (Throwable e) {

			// column exists
		}
		try {
			database.sqlExecute(ISQL.alter + ISQL.table + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, subject)
					+ " add " + IFile.URI + ISQL.longtext);
		} catch (Throwable e) {

			// column exists
		}
	}

	/**
	 * Clearing the create flag first makes the next ensureTables call for this space create the
	 * tables again. The upgrade flags stay set, so their alters do not run on the recreated
	 * tables, which the create statement already gives both columns.
	 */
	public void markTableForDelete(String space) {

		PreferencesService.setPref("sxlt-" + space, Boolean.FALSE.toString());

		try {
			String cmd = ISQL.drop + " " + ISQL.table + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space);
			database.sqlExecute(cmd);
		} catch (Exception e) {
			// table does not exist
		}

		try {
			String cmd = ISQL.drop + " " + ISQL.table + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space);
			database.sqlExecute(cmd);
		} catch (Exception e) {
			// table does not exist
		}
	}

	/*
	 * insert a transfer record into the space's in or out log
	 */
	public final void insertXfer(String space, String fileId, byte status,
			String fromUserId, String fromDeviceId, String fromIp,
			String toUserId, String toDeviceId, String toIp, Date time,
			long size, int bw, String filename, String uri, String subject,
			long sizeCompressed) {
		// Called on every insert so that the first insert into a new space creates its tables.
		// Once the flags are set, the cost is only preference reads.
		ensureTables(space, false);
		StringBuilder build;

		// The device column is NOT NULL, so a missing sender device is stored as "default".
		if (fromDeviceId == null) {
			fromDeviceId = "default";
		}

		// A missing IP becomes the loopback address. An IP longer than 50 characters is cut to its
		// first 49 characters, which fits the varchar(50) column.
		if (fromIp == null) {
			fromIp = "127.0.0.1";
		} else {
			try {
				if (fromIp.length() > 50) {
					fromIp = fromIp.substring(0, 50 - 1);
				}
			} catch (Exception e) {
				// ignore
			}
		}

		if (toIp == null) {
			toIp = "127.0.0.1";
		} else {
			try {
				if (toIp.length() > 50) {
					toIp = toIp.substring(0, 50 - 1);
				}
			} catch (Exception e) {
				// ignore
			}
		}

		build = new StringBuilder();

		// The status decides the table. Any other status is logged as severe and nothing is
		// inserted.
		if (status == IFile.FILE_STATUS_PENDING_RECEIVE
				|| status == IFile.FILE_STATUS_RECEIVED) {
			build.append("insert into ").append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space));
		} else if (status == IFile.FILE_STATUS_PENDING_SEND
				|| status == IFile.FILE_STATUS_SENT) {
			build.append("insert into ").append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space));
		} else {
			LogService.log("unhandled xfer type."
					+ "space:" + subject
					+ ", file:" + filename + ", status:" + status, Level.SEVERE);
			return;
		}

		// This column order must match the order of the VALUES list below, one entry for each of
		// the 15 columns.
		build.append(" (").append(IFile.FILEID).append(",").append(IFile.STATUS)
		.append(",").append(IUser.FROMUSERID).append(",")
		.append(IUser.FROMDEVICEID).append(",").append(IUser.FROMIP)
		.append(",").append(IUser.TOUSERID).append(",")
		.append(IUser.TODEVICEID).append(",").append(IUser.TOIP).append(",")
		.append(IFile.CREATED).append(",").append(IFile.SIZE).append(",")
		.append(IUser.BW).append(",").append(IFile.FILENAME).append(",")
		.append(IFile.URI).append(",").append(ISpace.SUBJECT).append(",")
		.append(IFile.SIZE_COMPRESSED).append(")");

		// Strings are quoted after escapeSql. Status, time, size, bw and sizeCompressed are
		// appended as bare numbers, and time must not be null because its epoch milliseconds are
		// read. For example, a Date of epoch 1700 ms is stored as CREATED 1700.
		build.append("  VALUES ('").append(SqlUtils.escapeSql(fileId)).append("',").append(status)
		.append(",'").append(SqlUtils.escapeSql(fromUserId)).append("','")
		.append(SqlUtils.escapeSql(fromDeviceId)).append("','")
		.append(SqlUtils.escapeSql(fromIp)).append("','").append(SqlUtils.escapeSql(toUserId)).append("','")
		.append(SqlUtils.escapeSql(toDeviceId)).append("','").append(SqlUtils.escapeSql(toIp))
		.append("',").append(time.getTime()).append(",").append(size)
		.append(",").append(bw).append(",'")
		.append(SqlUtils.escapeSql(filename)).append("','")
		.append(SqlUtils.escapeSql(uri)).append("','")
		.append(SqlUtils.escapeSql(subject)).append("',")
		.append(sizeCompressed).append(")");
		// Insert failures are swallowed, so the caller is never told that a row was not written.
		try {
			database.sqlExecute(build.toString());
		} catch (Exception eq) {
			// ignore
		}
	}

	/**
	 * Counts every row in the table for the status's direction, with no status filter.
	 * PENDING_RECEIVE and RECEIVED therefore return the same number. Any failure, such as a
	 * missing table, returns 0.
	 */
	public final int countByStatus(String space, byte status) {
		int val = 0;
		try {
			StringBuilder build;
			build = new StringBuilder();
			build.append(ISQL.select).append(ISQL.count).append(ISQL.from);
			if (status == IFile.FILE_STATUS_PENDING_RECEIVE
					|| status == IFile.FILE_STATUS_RECEIVED) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space));
			} else if (status == IFile.FILE_STATUS_PENDING_SEND
					|| status == IFile.FILE_STATUS_SENT) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space));
			} else {
				LogService.log("unhandled xfer type."
						+ "space:" + space + ", status:"
						+ status, Level.SEVERE);
			}
			val = database.sqlRecordCount(build.toString());
		} catch (Exception e) {
			// table does not exist.
		}
		return val;
	}

	/**
	 * Counts the rows in the table chosen by status that belong to one user, or to one device when
	 * device is non-null. Returns 0 on any failure.
	 */
	public final int countByStatusAndUser(String space, String user,
			String device, byte status) {

		int val = 0;
		StringBuilder build;

		try {

			build = new StringBuilder();
			build.append(ISQL.select).append(ISQL.count).append(ISQL.from);
			if (status == IFile.FILE_STATUS_PENDING_RECEIVE
					|| status == IFile.FILE_STATUS_RECEIVED) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space));
			} else if (status == IFile.FILE_STATUS_PENDING_SEND
					|| status == IFile.FILE_STATUS_SENT) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space));
			} else {
				LogService.log("unhandled xfer type."
						+ "space:" + space + ", status:"
						+ status, Level.SEVERE);
			}
			build.append(ISQL.where);

			// Every handled status adds a user or device condition. A non-null device takes
			// precedence, and the user is then ignored. Received rows match the sender columns,
			// sent rows match the recipient columns.
			if (status == IFile.FILE_STATUS_RECEIVED
					|| status == IFile.FILE_STATUS_PENDING_RECEIVE) {

				if (device == null) {
					build.append(IUser.FROMUSERID).append("='").append(SqlUtils.escapeSql(user))
					.append("'");
				} else {
					build.append(IUser.FROMDEVICEID).append("='").append(SqlUtils.escapeSql(device))
					.append("'");

				}

			} else if (status == IFile.FILE_STATUS_SENT
					|| status == IFile.FILE_STATUS_PENDING_SEND) {
				if (device == null) {
					build.append(IUser.TOUSERID).append("='").append(SqlUtils.escapeSql(user))
					.append("'");

				} else {
					build.append(IUser.TODEVICEID).append("='").append(SqlUtils.escapeSql(device))
					.append("'");
				}
			}

			val = database.sqlRecordCount(build.toString());

		} catch (Exception e) {
			// table does not exist.
		}
		return val;
	}

	/**
	 * Space ids whose deleteAllForSpace is running. The set is synchronized, so add is atomic and
	 * a false result means another call already holds that space.
	 */
	private Collection<String> inProgress = Collections
			.synchronizedCollection(new HashSet<String>());

	/**
	 * Empties both log tables of a space but keeps the tables. A second call for the same space
	 * during the first delete returns at once without deleting anything.
	 */
	public final void deleteAllForSpace(String space) {

		String val = space;
		if (!inProgress.add(val)) {
			// already being deleted
			return;
		}

		inProgress.add(val);
		try {
			String cmd = ISQL.delete + " " + ISQL.from + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space);
			database.sqlExecute(cmd);
		} catch (Exception e) {
			// table does not exist.
		} finally {
			// Removing the id in finally means a failed delete does not leave the space blocked
			// for later calls.
			inProgress.remove(val);
		}

		inProgress.add(val);
		try {
			String cmd = ISQL.delete + " " + ISQL.from + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space);
			database.sqlExecute(cmd);
		} catch (Exception e) {
			// table does not exist.
		} finally {
			inProgress.remove(val);
		}
	}

	/**
	 * Deletes the rows with this file id from both tables, each in its own try. The query text
	 * holds "$" followed by the column-name constant, and replace swaps that placeholder for the
	 * escaped file id.
	 */
	public final void deleteByFileId(String space, String fileid) {

		try {
			String cmd = ISQL.delete + ISQL.from + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space)
					+ " " + ISQL.where + " " + IFile.FILEID + "='$"
					+ IFile.FILEID + "'";
			database.sqlExecute(cmd.replace("$" + IFile.FILEID, SqlUtils.escapeSql(fileid)));
		} catch (Exception e) {
			// table does not exist.
		}
		try {
			String cmd = ISQL.delete + " " + ISQL.from + " "
					+ SqlUtils.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space)
					+ " " + ISQL.where + " " + IFile.FILEID + "='$"
					+ IFile.FILEID + "'";
			database.sqlExecute(cmd.replace("$" + IFile.FILEID, SqlUtils.escapeSql(fileid)));
		} catch (Exception e) {
			// table does not exist.
		}
	}

	/**
	 * Builds a filtered and optionally sorted query on one space's log and returns it as a
	 * PagedResult over the database with the given page size. An empty space id and an unhandled
	 * type both throw.
	 */
	public final IPagedResult getPagedXfers(String spaceId, String user,
			String device, Date lastUpdate, Date lastUpdateFilter, byte type,
			String sort, boolean ascending, int pagesize) throws Exception {

		if (spaceId == null || spaceId.isEmpty()) {
			throw new Exception("spaceid cannot be null or empty");
		}
		// A null, empty, "Anyone" or "*" user becomes the LIKE wildcard "%", which matches every
		// user. After this, user is never null, so the user condition always comes first and the
		// device condition can start with AND.
		if (user == null || user.isEmpty() || user.equalsIgnoreCase("Anyone")
				|| user.equalsIgnoreCase("*")) {
			user = "%";
		}

		StringBuilder build = new StringBuilder();

		// As in insertXfer, the type selects the table, but here an unknown type throws instead of
		// being logged.
		if (type == IFile.FILE_STATUS_PENDING_RECEIVE || type == IFile.FILE_STATUS_RECEIVED) {

			build.append(ISQL.select).append(" * ").append(ISQL.from)
			.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, spaceId))
			.append(" ").append(ISQL.where);
		} else if (type == IFile.FILE_STATUS_PENDING_SEND
				|| type == IFile.FILE_STATUS_SENT) {

			build.append(ISQL.select).append(" * ").append(ISQL.from)
			.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, spaceId))
			.append(" ").append(ISQL.where);
		} else {
			throw new Exception("Unhandled status:" + type);
		}

		// LIKE is used for both user and device, so either value may itself hold SQL wildcards.
		// The device condition is added only when device is non-empty.
		if (type == IFile.FILE_STATUS_PENDING_RECEIVE || type == IFile.FILE_STATUS_RECEIVED) {
			if (user != null && !user.isEmpty()) {
				build.append(IUser.FROMUSERID).append(" LIKE '").append(SqlUtils.escapeSql(user))
				.append("'");
			}
			if (device != null && !device.isEmpty()) {
				build.append(ISQL.and).append(IUser.FROMDEVICEID)
				.append(" LIKE '").append(SqlUtils.escapeSql(device)).append("'");
			}
		} else if (type == IFile.FILE_STATUS_PENDING_SEND || type == IFile.FILE_STATUS_SENT) {
			if (user != null && !user.isEmpty()) {
				build.append(IUser.TOUSERID).append(" LIKE '").append(SqlUtils.escapeSql(user))
				.append("'");
			}
			if (device != null && !device.isEmpty()) {
				build.append(ISQL.and).append(IUser.TODEVICEID)
				.append(" LIKE '").append(SqlUtils.escapeSql(device)).append("'");
			}
		}

		// lastUpdate is an exclusive lower bound and lastUpdateFilter an inclusive upper bound on
		// CREATED, in epoch milliseconds. For example, 1000 and 2000 select rows created from 1001
		// through 2000.
		if (lastUpdate != null) {
			build.append(ISQL.and).append(IFile.CREATED).append(">")
			.append(lastUpdate.getTime());
		}

		if (lastUpdateFilter != null) {
			build.append(ISQL.and).append(IFile.CREATED).append("<=")
			.append(lastUpdateFilter.getTime());
		}

		// The sort text is appended only if it matches one of the known column names, so other
		// text never reaches the order-by clause. Without a valid sort the database's row order is
		// kept.
		if (sort != null && isColumn(sort)) {
			build.append(ISQL.orderby).append(sort).append(" ")
			.append(ascending ? "asc" : "desc");
		}
		final String querystring = build.toString();
		return new PagedResult(database, querystring, pagesize);
	}

	/**
	 * Compares trimmed names without regard to case against the 15 log columns. The caller still
	 * appends its own untrimmed sort string.
	 */
	private static boolean isColumn(String name) {
		String[] columns = { IFile.FILEID, IFile.STATUS, IUser.FROMUSERID,
				IUser.FROMDEVICEID, IUser.FROMIP, IUser.TOUSERID,
				IUser.TODEVICEID, IUser.TOIP, IFile.CREATED, IFile.SIZE,
				IUser.BW, IFile.FILENAME, IFile.URI, ISpace.SUBJECT,
				IFile.SIZE_COMPRESSED };
		for (String column : columns) {
			if (column.trim().equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the matching rows from every space of the kind the status selects. Only RECEIVED
	 * selects the incoming-bin space types; any other status selects the outgoing-bin types. An
	 * empty userId is not changed here, but listXfers turns it into "%".
	 */
	public final List<Map<String, String>> listXfersAllSpaces(byte status,
			String userId, Date lastUpdate, Date lastUpdateFilter) {
		if (userId == null || userId.equalsIgnoreCase("Anyone")
				|| userId.equalsIgnoreCase("*")) {
			userId = "%";
		}
		List<Map<String, String>> list;
		list = new LinkedList<Map<String, String>>();
		// The spaces are requested with ISpace.CREATED and true, and the rows are appended in the
		// order the spaces are returned.
		for (final Map<String, String> s : sqlService.getSpacesService().getSpaces(
				status == IFile.FILE_STATUS_RECEIVED ? SpaceService
						.getINBinSpaceTypes()
						: SpaceService.getOUTBinSpaceTypes(),
						ISpace.CREATED, true)) {
			// A failure in one space is skipped so that the other spaces are still read.
			try {
				list.addAll(listXfers(s.get(ISpace.SPACEID), status, userId,
						lastUpdate, lastUpdateFilter));
			} catch (Exception e) {
				// skip this space
			}
		}
		return list;
	}

	/**
	 * Returns the rows of one space's log for the status's direction, filtered by user pattern and
	 * creation-time range. Any failure returns an empty list.
	 */
	public final List<Map<String, String>> listXfers(String spaceID,
			byte status, String userId, Date lastUpdate, Date lastUpdateFilter) {
		StringBuilder build;
		try {
			build = new StringBuilder();
			build.append(ISQL.select).append(" * ").append(ISQL.from);

			if (status == IFile.FILE_STATUS_PENDING_RECEIVE
					|| status == IFile.FILE_STATUS_RECEIVED) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, spaceID));
			} else if (status == IFile.FILE_STATUS_PENDING_SEND
					|| status == IFile.FILE_STATUS_SENT) {
				build.append(SqlUtils
						.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, spaceID));
			} else {
				LogService.log("unhandled xfer type."
						+ "space:" + spaceID + ", status:"
						+ status, Level.SEVERE);
			}
			build.append(ISQL.where);

			// A null or empty user becomes the LIKE wildcard, so the user condition always comes
			// right after the where clause and the time conditions can start with AND.
			if (userId == null || userId.isEmpty()) {
				userId = "%";
			}

			if (status == IFile.FILE_STATUS_RECEIVED
					|| status == IFile.FILE_STATUS_PENDING_RECEIVE) {
				build.append(IUser.FROMUSERID).append(" LIKE '").append(SqlUtils.escapeSql(userId))
				.append("'");

			} else if (status == IFile.FILE_STATUS_SENT
					|| status == IFile.FILE_STATUS_PENDING_SEND) {
				build.append(IUser.TOUSERID).append(" LIKE '").append(SqlUtils.escapeSql(userId))
				.append("'");

			}
			// These are the same bounds as in getPagedXfers: CREATED is greater than lastUpdate
			// and at most lastUpdateFilter.
			if (lastUpdate != null) {
				build.append(ISQL.and).append(IFile.CREATED).append(">")
				.append(Long.toString(lastUpdate.getTime()));
			}
			if (lastUpdateFilter != null) {
				build.append(ISQL.and).append(IFile.CREATED).append("<=")
				.append(Long.toString(lastUpdateFilter.getTime()));
			}
			final String cmd = build.toString();
			return SqlUtils.runQuery(cmd, database);

		} catch (Exception e) {
			return new ArrayList<Map<String, String>>(0);
		}
	}

	/**
	 * Checks for a row with this file id. Only RECEIVED and SENT add user and device conditions,
	 * and unlike the count methods both can apply at once. For pending statuses, only the file id
	 * is matched.
	 */
	public final boolean existsXfer(String spaceId, String fileid,
			String user, String device, byte status) {
		Map<String, String> clause = new TreeMap<String, String>();
		clause.put(IFile.FILEID, fileid);
		// Received rows match the sender columns and sent rows match the recipient columns. Null
		// arguments add no condition.
		if (status == IFile.FILE_STATUS_RECEIVED) {
			if (user != null)
				clause.put(IUser.FROMUSERID, user);
			if (device != null)
				clause.put(IUser.FROMDEVICEID, device);
		} else if (status == IFile.FILE_STATUS_SENT) {
			if (user != null)
				clause.put(IUser.TOUSERID, user);
			if (device != null)
				clause.put(IUser.TODEVICEID, device);
		}
		return rowExists(spaceId, clause, status);
	}

	/**
	 * Joins the clause entries into one parenthesised AND list in the TreeMap's sorted key order,
	 * for example (k1='a' and k2='b'). It then asks for at most one matching row and reports
	 * whether any came back.
	 */
	private boolean rowExists(String spaceId, Map<String, String> clause,
			byte status) {
		StringBuilder b;
		b = new StringBuilder();
		b.append("(");
		for (final Iterator<String> iterator = clause.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			b.append(key).append("='").append(SqlUtils.escapeSql(clause.get(key))).append("'");
			if (iterator.hasNext()) {
				b.append(" and ");
			}
		}
		b.append(")");
		StringBuilder build = new StringBuilder();
		build.append(ISQL.select).append(" * ").append(ISQL.from);
		if (status == IFile.FILE_STATUS_PENDING_RECEIVE
				|| status == IFile.FILE_STATUS_RECEIVED) {
			build.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, spaceId));
		} else if (status == IFile.FILE_STATUS_PENDING_SEND
				|| status == IFile.FILE_STATUS_SENT) {
			build.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, spaceId));
		} else {
			LogService.log("unhandled xfer type."
					+ "space:" + spaceId + ", status:"
					+ status, Level.SEVERE);
		}
		// limit 1 keeps the check to a single row, because only emptiness is tested.
		build.append(ISQL.where).append(b.toString()).append(ISQL.limit)
		.append("1");
		return !SqlUtils.runQuery(build.toString(), database)
				.isEmpty();
	}

	/**
	 * Deletes one user's rows from both tables: sender columns in the incoming table and recipient
	 * columns in the outgoing table. A non-null deviceId takes the place of the user condition,
	 * and each table's delete fails independently.
	 */
	public final void deleteByUser(String space, String userId, String deviceId) {
		try {
			StringBuilder build;
			build = new StringBuilder();
			build.append(ISQL.delete).append(ISQL.from);
			build.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_IN, space));
			build.append(ISQL.where);
			if (deviceId == null) {
				build.append(IUser.FROMUSERID).append("='").append(SqlUtils.escapeSql(userId))
				.append("'");
			} else {
				build.append(IUser.FROMDEVICEID).append("='").append(SqlUtils.escapeSql(deviceId))
				.append("'");
			}

			database.sqlExecute(build.toString());
		} catch (Exception e) {
			// table does not exist.
		}
		try {
			StringBuilder build;
			build = new StringBuilder();
			build.append(ISQL.delete).append(ISQL.from);
			build.append(SqlUtils
					.appendStringSuffix(TABLE_SPACE_XFERLOG_OUT, space));
			build.append(ISQL.where);
			if (deviceId == null) {
				build.append(IUser.TOUSERID).append("='").append(SqlUtils.escapeSql(userId))
				.append("'");
			} else {
				build.append(IUser.TODEVICEID).append("='").append(SqlUtils.escapeSql(deviceId))
				.append("'");
			}
			database.sqlExecute(build.toString());
		} catch (Exception e) {
			// table does not exist.
		}
	}

}
