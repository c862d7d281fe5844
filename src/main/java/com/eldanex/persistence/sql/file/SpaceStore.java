/*
 * Keeps space records in SQL tables: one row per space, name/value options per space, and a
 * sent-spaces table recording which user and device a space has been delivered to. Each query is
 * built as a string from column and keyword constants inherited from ISQL. Values go through
 * escapeSql before the query runs on the injected IDatabaseService or through SqlUtils.runQuery.
 * The constructor creates the tables and indexes when missing. addSpace inserts a row and has the
 * file, transfer-log and message stores create per-space tables, while deleteSpace removes the
 * space's data across services and marks those tables for deletion. Most methods swallow database
 * errors and return empty, null, zero or false.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SpaceStore implements ISpace, ISQL {
	/**
	 * Connection used for every statement; also passed to the per-space stores created in addSpace
	 * and dropSpaceStores.
	 */
	private IDatabaseService db;
	/**
	 * Gives deleteSpace access to the members, files and transfer-log services, and is passed on
	 * to the per-space stores.
	 */
	private ISQLService service;

	/**
	 * Each create statement sits in its own try, so one failing does not stop the rest, and "if
	 * not exists" makes the whole sequence safe to repeat on an existing database.
	 */
	public SpaceStore(ISQLService service, IDatabaseService db) {
		this.db = db;
		this.service = service;
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_SPACES).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(" NOT NULL, ")
					.append(PARENTSPACEID).append(" ").append(varchar).append("(40), ")
					.append(OWNER).append(" ").append(varchar).append("(75) NOT NULL, ")
					.append(SUBJECT).append(" ").append(longtext).append(", ")
					.append(DESCRIPTION).append(" ").append(longtext).append(", ")
					.append(TYPE).append(" ").append(tinyint).append(" NOT NULL, ")
					.append(CREATED).append(" ").append(bigint).append(" ").append(" NOT NULL, ")
					.append(MODIFIED).append(" ").append(bigint).append(", ")
					.append(" primary key(").append(SPACEID).append("))").toString());
		} catch (Throwable e) {
		}
		// Index on type then modified, matching the type filter plus modified range and ordering
		// used by listSpacesModifiedBetween.
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(index).append(" if not exists ")
					.append("index_").append(TABLE_SPACES).append("2 on ").append(TABLE_SPACES).append("(")
					.append(TYPE).append(",").append(MODIFIED).append(")").toString());
		} catch (Exception pos) {
		}
		// The options table has no key, so one space can hold several rows for the same option;
		// setOption and upsertOption look for an existing row before inserting to avoid that.
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_OPTIONS).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(" NOT NULL, ")
					.append(IPreferences.OPTION).append(" ").append(longtext).append(" NOT NULL, ")
					.append(IPreferences.VALUE).append(" ").append(longtext).append(")").toString());
		} catch (Exception e) {
		}
		// The key over user, device and space allows one sent record per delivery, so a second
		// insert of the same triple fails; markSpaceSent checks first and ignores that failure.
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_SENTSPACES).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(", ")
					.append(IUser.USERID).append(" ").append(varchar).append("(75) ").append(", ")
					.append(IUser.DEVICEID).append(" ").append(varchar).append("(40)").append(", ")
					.append("primary key(").append(IUser.USERID).append(", ")
					.append(IUser.DEVICEID).append(", ")
					.append(SPACEID).append("))").toString());
		} catch (Exception e) {
		}
		// Index led by space id, for lookups by space and user such as the not-exists subquery in
		// listSpacesForUser and the deletes by space.
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(index).append(" if not exists ")
					.append("index_").append(TABLE_SENTSPACES).append(" on ").append(TABLE_SENTSPACES).append("(")
					.append(SPACEID).append(",").append(IUser.USERID).append(")").toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the same five create statements as the constructor, each in its own try and each
	 * repeatable because of "if not exists".
	 */
	private void createTables() {
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_SPACES).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(" NOT NULL, ")
					.append(PARENTSPACEID).append(" ").append(varchar).append("(40), ")
					.append(OWNER).append(" ").append(varchar).append("(75) NOT NULL, ")
					.append(SUBJECT).append(" ").append(longtext).append(", ")
					.append(DESCRIPTION).append(" ").append(longtext).append(", ")
					.append(TYPE).append(" ").append(tinyint).append(" NOT NULL, ")
					.append(CREATED).append(" ").append(bigint).append(" ").append(" NOT NULL, ")
					.append(MODIFIED).append(" ").append(bigint).append(", ")
					.append(" primary key(").append(SPACEID).append("))").toString());
		} catch (Throwable e) {
		}
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(index).append(" if not exists ")
					.append("index_").append(TABLE_SPACES).append("2 on ").append(TABLE_SPACES).append("(")
					.append(TYPE).append(",").append(MODIFIED).append(")").toString());
		} catch (Exception pos) {
		}
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_OPTIONS).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(" NOT NULL, ")
					.append(IPreferences.OPTION).append(" ").append(longtext).append(" NOT NULL, ")
					.append(IPreferences.VALUE).append(" ").append(longtext).append(")").toString());
		} catch (Exception e) {
		}
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(table).append(" if not exists ")
					.append(TABLE_SENTSPACES).append(" (")
					.append(SPACEID).append(" ").append(varchar).append("(40)").append(", ")
					.append(IUser.USERID).append(" ").append(varchar).append("(75) ").append(", ")
					.append(IUser.DEVICEID).append(" ").append(varchar).append("(40)").append(", ")
					.append("primary key(").append(IUser.USERID).append(", ")
					.append(IUser.DEVICEID).append(", ")
					.append(SPACEID).append("))").toString());
		} catch (Exception e) {
		}
		try {
			db.sqlExecute(new StringBuilder().append(create).append(" ").append(index).append(" if not exists ")
					.append("index_").append(TABLE_SENTSPACES).append(" on ").append(TABLE_SENTSPACES).append("(")
					.append(SPACEID).append(",").append(IUser.USERID).append(")").toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the existence check and the insert in addSpace one step for this instance, so two
	 * threads adding the same id cannot both insert.
	 */
	private final Object lock = new Object();

	public final boolean addSpace(final String parentSpaceId, String spaceId, final String owner,
			final String subject, String description, final byte type, final long created) {
		synchronized (lock) {
			// Trims the id to the 40-character column width, e.g. a 45-character id keeps its
			// first 40; the trimmed id is the one checked, stored and given to the per-space
			// stores.
			if (spaceId.length() > 40) {
				spaceId = spaceId.substring(0, 40);
			}
			String pId = parentSpaceId;
			// A missing or empty parent makes the space its own parent, so a top-level space with
			// id X is stored with parent X.
			if (pId == null || pId.isEmpty()) {
				pId = spaceId;
			}
			if (pId != null && pId.length() > 40) {
				pId = pId.substring(0, 40);
			}
			// getSpace returns an empty map when no row has this id, so an existing id makes the
			// method return false without touching anything.
			if (getSpace(spaceId).isEmpty()) {
				if (description == null) {
					description = "";
				}
				final StringBuilder qry = new StringBuilder();
				qry.append("insert into ").append(TABLE_SPACES);
				qry.append(" (").append(OWNER);
				qry.append(",").append(SUBJECT);
				qry.append(",").append(DESCRIPTION);
				if (pId != null) {
					qry.append(",").append(PARENTSPACEID);
				}
				qry.append(",").append(SPACEID);
				qry.append(",").append(TYPE);
				qry.append(",").append(CREATED);
				qry.append(",").append(MODIFIED);
				qry.append(")");
				qry.append(" ");
				qry.append(" VALUES ");
				qry.append("('").append(SqlUtils.escapeSql(owner)).append("'");
				qry.append(",'").append(SqlUtils.escapeSql(subject)).append("'");
				qry.append(",'").append(SqlUtils.escapeSql(description)).append("'");
				if (pId != null) {
					qry.append(",'").append(sqlValue(pId)).append("'");
				}
				qry.append(",'").append(sqlValue(spaceId)).append("'");
				// The type byte is written as a quoted literal, e.g. '3', into the tinyint column.
				qry.append(",'").append(type).append("'");
				// The creation time fills both created and modified, so a new space orders by
				// modified as of its creation until touchSpace changes it.
				qry.append(",").append(created);
				qry.append(",").append(created);
				qry.append(")");
				try {
					db.sqlExecute(qry.toString());
				} catch (Throwable e) {
					// A failed insert becomes a RuntimeException naming subject, id and cause, and
					// the per-space tables below are then not created.
					throw new RuntimeException(
							new StringBuilder().append("Unable to add space:").append(subject).append(", id:")
									.append(spaceId).append(", err:").append(e.getMessage()).toString());
				}
				// Per-space tables are created only after the row exists; their failures are
				// ignored, so the space row stays even if a store cannot build its table.
				try {
					new SqlFileStore(service, db).ensureSpaceTables(spaceId, true);
				} catch (Exception e) {
				}
				try {
					new XferLogTable(service, db).ensureTables(spaceId, true);
				} catch (Exception e) {
				}
				// Only conversation spaces get a message table; comments and other types do not.
				if (type == SpaceStore.SPACE_TYPE_CONVERSATION)
					try {
						new SqlMessageStore(service, db).ensureSpaceTable(spaceId, true);
					} catch (Exception ignored) {
					}
				return true;
			}
			return false;
		}
	}

	/**
	 * Creates the file and transfer-log tables of a space, without the message table that addSpace
	 * adds for conversations.
	 */
	private void createSpaceStores(final String spaceId) {
		try {
			new SqlFileStore(service, db).ensureSpaceTables(spaceId, true);
		} catch (Exception e) {
		}
		try {
			new XferLogTable(service, db).ensureTables(spaceId, true);
		} catch (Exception e) {
		}
	}

	/**
	 * Marks the per-space tables of the file, transfer-log and message stores for deletion; each
	 * call is guarded separately so a failure in one still lets the others run.
	 */
	private void dropSpaceStores(final String spaceId) {
		try {
			new SqlFileStore(service, db).markForDelete(spaceId);
		} catch (Exception e) {
		}
		try {
			new XferLogTable(service, db).markTableForDelete(spaceId);
		} catch (Exception e) {
		}
		try {
			new SqlMessageStore(service, db).markTableForDelete(spaceId);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the message table for the given id, ignoring any failure.
	 */
	private void createMessageStore(final String conversationId) {
		try {
			new SqlMessageStore(service, db).ensureSpaceTable(conversationId, true);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds the select through buildSpaceQuery and leaves paging to PagedResult; types and
	 * options must be non-null because the builder calls isEmpty on them.
	 */
	public final IPagedResult getPagedSpaces(String search, Collection<Byte> types, Collection<String> messageFolders,
			Map<String, String> options, String sort, boolean isAsc,
			int pageSize, final boolean searchComments) {
		return new PagedResult(db, buildSpaceQuery(search, types, messageFolders, options, sort, isAsc, searchComments),
				pageSize);
	}

	/**
	 * With no search, empty types and no folders, the where clause comes only from options, and an
	 * empty options map returns every space; searchComments has no effect here because the comment
	 * branch needs a search text.
	 */
	public final List<Map<String, String>> searchSpaces(
			final Map<String, String> options, String sort, final boolean isAsc,
			final boolean searchComments) {
		return SqlUtils
				.runQuery(buildSpaceQuery(null, new HashSet<Byte>(), null, options, sort, isAsc, searchComments), db);
	}

	/**
	 * Emits "where" only when at least one filter is present, then prefixes each later filter with
	 * "and" only when an earlier one was written. Example: types {1,2} and options {owner=x} give
	 * "where (type=1 or type=2) and (owner='x')", using the column name held by TYPE.
	 */
	private static String buildSpaceQuery(String search, Collection<Byte> types, Collection<String> messageFolders,
			Map<String, String> options, String sort, boolean isAsc, boolean cSearch) {
		final StringBuilder qry = new StringBuilder();
		qry.append(select).append(" ");
		qry.append(SPACEID);
		qry.append(",").append(PARENTSPACEID);
		qry.append(",").append(OWNER);
		qry.append(",").append(SUBJECT);
		qry.append(",").append(DESCRIPTION);
		qry.append(",").append(TYPE);
		qry.append(",").append(CREATED);
		qry.append(",").append(MODIFIED);
		qry.append(" ");
		qry.append(from).append(" ");
		qry.append(TABLE_SPACES).append(" ");
		if ((search != null && !search.isEmpty()) || (!types.isEmpty()) || (!options.isEmpty())
				|| (messageFolders != null && !messageFolders.isEmpty())) {
			qry.append(where).append(" ");
		}
		// Search terms match the lowercased subject or description; an exception while appending
		// is ignored and the query continues with what was written.
		if (search != null && !search.isEmpty()) {
			try {
				appendSearchFilter(qry, search);
			} catch (Exception ignored) {
			}
		}
		if (!types.isEmpty()) {
			if (search != null && !search.isEmpty()) {
				qry.append(" and ");
			}
			qry.append(typeFilter(types));
		}
		if (!options.isEmpty()) {
			if ((search != null && !search.isEmpty()) || (!types.isEmpty())) {
				qry.append(" and ");
			}
			// Option keys are written as column names of the spaces table, and only the values are
			// escaped.
			qry.append(formatOptionFilter(options));
		}
		if (messageFolders != null && !messageFolders.isEmpty()) {
			if ((search != null && !search.isEmpty()) || (!types.isEmpty()) || (!options.isEmpty())) {
				qry.append(" and ");
			}
			// Keeps a space only if its options table has an OPT_MESSAGEFOLDER row whose value
			// equals any listed folder, with the subquery correlated on the space id.
			qry.append(" ").append(exists).append("(").append(select).append(" * ").append(from).append(" ").append(
					TABLE_OPTIONS).append(" ").append(where).append(" ").append(
							TABLE_SPACES).append(".").append(SPACEID).append("=").append(TABLE_OPTIONS).append(".")
					.append(
							SPACEID)
					.append(" ")
					.append(and).append(" (");
			final Iterator<String> folders = messageFolders.iterator();
			while (folders.hasNext()) {
				final String mFolder = folders.next();
				qry.append(" ").append(TABLE_OPTIONS).append(".").append(IPreferences.OPTION).append(
						"='OPT_MESSAGEFOLDER' ").append(and).append(" ").append(
								TABLE_OPTIONS).append(".").append(IPreferences.VALUE).append
						("='")
						.append(sqlValue(mFolder)).append("'");
				// Folder conditions are joined with "or", so one matching folder is enough.
				if (folders.hasNext())
					qry.append(" or ");
			}
			qry.append("))");
		}
		// also match spaces that have a comment containing the search terms
		if (cSearch && search != null && !search.isEmpty()) {
			// The second branch returns parent spaces (A) of comment-type spaces (B) whose text
			// matches, using only the comment text match and none of the type, option or folder
			// filters; union also drops rows that both branches return.
			qry.append(" ").append(union).append(" (").append(select).append(" ");
			qry.append("A.").append(SPACEID);
			qry.append(",").append("A.").append(PARENTSPACEID);
			qry.append(",").append("A.").append(OWNER);
			qry.append(",").append("A.").append(SUBJECT);
			qry.append(",").append("A.").append(DESCRIPTION);
			qry.append(",").append("A.").append(TYPE);
			qry.append(",").append("A.").append(CREATED);
			qry.append(",").append("A.").append(MODIFIED);
			qry.append(" ").append(from).append(" ").append(TABLE_SPACES).append(" as A ");
			qry.append("join ");
			qry.append(TABLE_SPACES);
			qry.append(" as B on B.").append(PARENTSPACEID).append("=A.").append(SPACEID);
			qry.append(" ").append(where).append(" ");
			qry.append("B.").append(TYPE).append("=").append(SPACE_TYPE_COMMENT).append(" ").append(and).append(
					" "
							+ ""
							+ ""
							+ "");
			// Splits the terms the same way as appendSearchFilter: "+" turns the joins between
			// terms into "and", spaces alone give "or".
			boolean isPlus = false;
			search = sqlValue(search.toLowerCase());
			if (search.contains("+")) {
				isPlus = true;
				search = search.replace("+", " ");
			}
			final String[] noPlus = search.split(" ");
			if (isPlus) {
				final Iterator<String> keys = Arrays.asList(noPlus).iterator();
				while (keys.hasNext()) {
					final String key = keys.next();
					qry.append("(lower(B." + SUBJECT + ") LIKE '%").append(key).append("%' or ");
					qry.append(
							"lower(B." + DESCRIPTION + ") LIKE '%").append(key).append("%')");
					if (keys.hasNext())
						qry.append(" and ");
				}
			} else {
				final Iterator<String> keys = Arrays.asList(noPlus).iterator();
				while (keys.hasNext()) {
					final String key = keys.next();
					qry.append("(lower(B." + SUBJECT + ") LIKE '%").append(key).append("%' or ");
					qry.append(
							"lower(B." + DESCRIPTION + ") LIKE '%").append(key).append("%')");
					if (keys.hasNext())
						qry.append(" or ");
				}
			}
			qry.append(") ");
		}
		// The sort value is a column name placed after all branches; with a null sort the
		// database's row order is kept.
		if (sort != null) {
			qry.append(" order by ").append(sort).append(" ").append((isAsc ? "asc" : "desc"));
		}
		return qry.toString();
	}

	/**
	 * Returns every row of the spaces table with no filter or ordering.
	 */
	public final List<Map<String, String>> listAllSpaces() {
		return SqlUtils
				.runQuery(select + " * " + from + " " + TABLE_SPACES, db);
	}

	/**
	 * The $TYPES placeholder is filled after the sort is appended, e.g. types {3} with sort
	 * created ascending gives "where (type=3) order by created asc".
	 */
	public final List<Map<String, String>> listSpacesByTypes(Collection<Byte> types, String sort, boolean isAsc) {
		String qry = select + " * " + from + " " + TABLE_SPACES + " " + where + " $TYPES";
		if (sort != null) {
			qry += " order by " + sort;
			if (isAsc) {
				qry += " asc";
			} else {
				qry += " desc";
			}
		}
		qry = qry.replace("$TYPES", typeFilter(types));
		return SqlUtils.runQuery(qry,
				db);
	}

	/**
	 * Pages through spaces of one type ten rows at a time, in the database's order.
	 */
	public final IPagedResult getPagedSpacesByType(byte spaceType) {
		final StringBuilder qry = new StringBuilder();
		qry.append(select).append(" * ").append(from).append(" ").append(TABLE_SPACES)
				.append(" ").append(where).append(" ").append(TYPE).append("=").append(spaceType);
		return new PagedResult(db, qry.toString(), 10L);
	}

	/**
	 * Bounds become epoch milliseconds and "between" includes both ends; results are newest first
	 * by modified time.
	 */
	public final List<Map<String, String>> listSpacesModifiedBetween(Collection<Byte> types, Calendar start,
			Calendar end) {
		String qry = select + " * " + from + " " + TABLE_SPACES + " " + where + " $TYPES and " + MODIFIED
				+ " between $1 and $2 order by " + MODIFIED + " desc";
		qry = qry.replace("$TYPES", typeFilter(types)).replace("$1", Long.toString(start.getTime().getTime()))
				.replace("$2", Long.toString(end.getTime().getTime()));
		return SqlUtils.runQuery(qry,
				db);
	}

	/**
	 * Returns the first matching row, or an empty map when none; addSpace and deleteSpace rely on
	 * that empty map to mean "no such space".
	 */
	public final Map<String, String> getSpace(final String id) {
		final List<Map<String, String>> rs = SqlUtils
				.runQuery((select + " * " + from + " " + TABLE_SPACES + " " + where + " " + SPACEID
						+ "= '$" + SPACEID + "'").replace("$" + SPACEID, sqlValue(id)), db);
		if (rs.isEmpty()) {
			return new HashMap<>(0);
		}
		return rs.get(0);
	}

	// ids of spaces whose deletion is in progress, so a space is not deleted twice at once
	private Collection<String> deletingSpaces = Collections.synchronizedCollection(new HashSet<String>());

	public final void deleteSpace(final String id) {
		// add returns false when the id is already present, so a concurrent second delete of the
		// same space returns at once.
		if (!deletingSpaces.add(id))
			return;
		try {
			// Removes options, sent records, members, folders, deleted files, files and transfer
			// logs before the space row itself; an exception in any service call jumps to the
			// outer catch and skips every later step, including dropSpaceStores.
			final Map<String, String> space = getSpace(id);
			if (space != null && !space.isEmpty()) {
				deleteOptions(id);
				try {
					deleteSentSpaces(id);
				} catch (Exception ignored) {
				}
				service.getMembersService().deleteMembers(id);
				service.getFilesService().deleteFolders(id);
				service.getFilesService().deleteDeletedFiles(id);
				service.getFilesService().deleteFiles(id);
				service.getXferLogService().deleteXferLogs(id);
				db.sqlExecute(
						(delete + " " + from + " " + TABLE_SPACES + " " + where + " " + SPACEID
								+ "= '" + sqlValue(id) + "'").replace("$" + SPACEID, sqlValue(id)));
			}
			// Runs even when no row was found, so the per-space tables of an id are marked for
			// deletion whether or not the row still exists.
			try {
				dropSpaceStores(id);
			} catch (Exception e1) {
			}
		} catch (Exception ignored) {

		} finally {
			// Clears the marker on every path so the same id can be deleted again later.
			deletingSpaces.remove(id);
		}
	}

	/**
	 * The column name is used as given and only the value and id are escaped; errors are ignored.
	 */
	public final void setSpaceColumn(final String spaceId, final String column, final String value) {
		try {
			db.sqlExecute(update + " " + TABLE_SPACES + " set " + column + "='" + SqlUtils.escapeSql(value)
					+ "' " + where + " " + SPACEID + " = '" + sqlValue(spaceId) + "'");
		} catch (Exception ignored) {
		}
	}

	/**
	 * getOption returns null both for a missing option and for a failed lookup, and either case
	 * leads to an insert; otherwise the existing row is updated in place.
	 */
	public final void setOption(final String spaceId, final String opt, final String val) {
		final String old = getOption(spaceId, opt);
		try {
			if (old == null) {
				db.sqlExecute("insert into " + TABLE_OPTIONS + "(" + SPACEID + "," + IPreferences.OPTION + ","
						+ IPreferences.VALUE + ") values('" + sqlValue(spaceId) + "','" + sqlValue(opt) + "','"
						+ SqlUtils.escapeSql(val) + "')");
			} else {
				db.sqlExecute("update " + TABLE_OPTIONS + " set " + IPreferences.VALUE + "='"
						+ SqlUtils.escapeSql(val) + "' where "
						+ IPreferences.OPTION + "='" + sqlValue(opt) + "' and " + SPACEID + "='" + sqlValue(spaceId) + "'");
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same insert-or-update as setOption, but decides with a count query, so only a count of zero
	 * inserts.
	 */
	private void upsertOption(final String spaceId, final String opt, final String val) {
		final String check = "select count(*) from " + TABLE_OPTIONS + " where " + SPACEID + "='" + sqlValue(spaceId)
				+ "' and " + IPreferences.OPTION + "='" + sqlValue(opt) + "'";
		try {
			if (db.sqlRecordCount(check) == 0) {
				db.sqlExecute("insert into " + TABLE_OPTIONS + "(" + SPACEID + "," + IPreferences.OPTION + ","
						+ IPreferences.VALUE + ") values('" + sqlValue(spaceId) + "','" + sqlValue(opt) + "','"
						+ SqlUtils.escapeSql(val) + "')");
			} else {
				db.sqlExecute("update " + TABLE_OPTIONS + " set " + IPreferences.VALUE + " = '"
						+ SqlUtils.escapeSql(val) + "' where "
						+ IPreferences.OPTION + " = '" + sqlValue(opt) + "' and " + SPACEID + "='" + sqlValue(spaceId) + "'");
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Removes every option row of the space.
	 */
	public final void deleteOptions(final String id) {
		try {
			db.sqlExecute((delete + " " + from + " " + TABLE_OPTIONS + " " + where + " "
					+ SPACEID + "= '$"
					+ SPACEID + "'").replace("$" + SPACEID, sqlValue(id)));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Maps option name to value; when one option has several rows, the last row read wins. An
	 * empty map means no rows or a failed query.
	 */
	public final Map<String, String> getOptions(final String id) {
		try {
			final List<Map<String, String>> rs = SqlUtils
					.runQuery((select + " * " + from + " " + TABLE_OPTIONS + " " + where + " "
							+ SPACEID + "= '$"
							+ SPACEID + "'").replace("$" + SPACEID, sqlValue(id)), db);
			if (rs.isEmpty()) {
				return new HashMap<>(0);
			}
			final Map<String, String> opts = new HashMap<>();
			for (final Map<String, String> row : rs) {
				opts.put(row.get(IPreferences.OPTION), row.get(IPreferences.VALUE));
			}
			return opts;
		} catch (Exception e) {
			return new HashMap<>(0);
		}
	}

	/**
	 * Returns the value from the first matching row; null means the option is absent or the query
	 * failed.
	 */
	public final String getOption(final String id, final String key) {
		try {
			final List<Map<String, String>> rs = SqlUtils
					.runQuery(select + " * " + from + " " + TABLE_OPTIONS + " " + where + " " + SPACEID
							+ "= '" + sqlValue(id) + "'" + and
							+ IPreferences.OPTION + "='" + sqlValue(key) + "'", db);
			if (rs.isEmpty()) {
				return null;
			}
			return rs.get(0).get(IPreferences.VALUE);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Sets modified to the current epoch milliseconds, the value listSpacesModifiedBetween
	 * compares against.
	 */
	public final void touchSpace(final String id) {
		final Date now = new Date();
		try {
			db.sqlExecute(
					(update + " " + TABLE_SPACES + " set " + MODIFIED + "=$" + MODIFIED + " " + where + " " + SPACEID
							+ " = '$" + SPACEID + "'").replace("$" + SPACEID, sqlValue(id))
											.replace("$" + MODIFIED, Long.toString(now.getTime())));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Joins spaces to membership rows on either the space id or its parent id, so spaces under a
	 * space the user belongs to are included. Keeps the requested types for this user and device,
	 * drops spaces already recorded as sent to that pair, and orders oldest created first. Any
	 * error yields an empty list.
	 */
	public final List<Map<String, String>> listSpacesForUser(final String user, final String deviceId,
			Collection<Byte> types) {
		try {
			String format = select + " a.* " + from + " " + TABLE_SPACES + " as a, " + TABLE_MEMBERS + " as b "
					+ where + " (a." + SPACEID + "=b." + SPACEID + " or a." + PARENTSPACEID + "=b." + SPACEID
					+ ") and $TYPES and " + "b." + IUser.USERID + "='$" + IUser.USERID + "' and b." + IUser.DEVICEID
					+ "='$" + IUser.DEVICEID + "' and not exists (SELECT * " + from + " " + TABLE_SENTSPACES
					+ " as c " + where + " a." + SPACEID + "=c." + SPACEID + " and c." + IUser.USERID + " = '$"
					+ IUser.USERID + "' and c." + IUser.DEVICEID + "='$" + IUser.DEVICEID + "') order by a." + CREATED
					+ " asc";
			format = format.replace("$TYPES", typeFilter(types))
					.replace("$" + IUser.USERID, SqlUtils.escapeSql(user))
					.replace("$" + IUser.DEVICEID, sqlValue(deviceId));
			return SqlUtils.runQuery(format,
					db);
		} catch (Exception e) {
		}
		return new ArrayList<>(0);
	}

	public final void markSpaceSent(String id, final String user, String deviceId) {
		// A null device is stored as "default", so it can be found later only by that name or by
		// the wildcard in isSpaceSent.
		if (deviceId == null) {
			deviceId = "default";
		}
		try {
			// If the check itself fails, the insert is still attempted; a duplicate is then
			// refused by the table key and the error ignored.
			if (isSpaceSent(id, user, deviceId)) {
				return;
			}
		} catch (Exception ignored) {
		}
		StringBuilder b = new StringBuilder();
		b.append("insert into ").append(TABLE_SENTSPACES);
		b.append(" (").append(SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(")");
		b.append("  VALUES ('").append(sqlValue(id)).append("','").append(SqlUtils.escapeSql(user)).append("','")
				.append(sqlValue(deviceId)).append("')");
		try {
			db.sqlExecute(b.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * A null device becomes the LIKE wildcard "%", so the answer is true if the space was sent to
	 * this user on any device.
	 */
	public final boolean isSpaceSent(final String id, final String user, String deviceId) {
		if (deviceId == null) {
			deviceId = "%";
		}
		final String usr = SqlUtils.escapeSql(user);
		final List<Map<String, String>> rs = SqlUtils.runQuery(
				(select + " " + IUser.USERID + " " + from + " " + TABLE_SENTSPACES + " "
						+ where + " " + SPACEID + "='$"
						+ SPACEID + "' and " + IUser.USERID + "='$" + IUser.USERID + "' and " + IUser.DEVICEID
						+ " LIKE '$" + IUser.DEVICEID + "'").replace("$" + IUser.USERID, usr)
								.replace("$" + SPACEID, sqlValue(id))
								.replace("$" + IUser.DEVICEID, sqlValue(deviceId)),
				db);
		if (rs.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Removes the sent records of every user and device for this space.
	 */
	private void deleteSentSpaces(final String id) {
		try {
			db.sqlExecute((delete + " " + from + " " + TABLE_SENTSPACES + " " + where + " " + SPACEID
					+ "='$" + SPACEID + "'").replace("$" + SPACEID, sqlValue(id)));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Removes one user's record for one device by exact match, with no wildcard for a null device.
	 */
	public final void deleteSentSpace(final String id, final String user, final String deviceId) {
		try {
			final String usr = SqlUtils.escapeSql(user);
			db.sqlExecute((delete + " " + from + " " + TABLE_SENTSPACES + " " + where + " " + SPACEID
					+ "='$" + SPACEID + "' and " + IUser.USERID + "='$" + IUser.USERID + "' and " + IUser.DEVICEID
					+ "='$" + IUser.DEVICEID
					+ "'").replace("$" + SPACEID, sqlValue(id)).replace("$" + IUser.USERID, usr)
							.replace("$" + IUser.DEVICEID, sqlValue(deviceId)));
		} catch (Exception e) {
		}
	}

	/**
	 * Counts only comment-type children whose parent column holds this id; a failed query returns
	 * 0.
	 */
	public final int countChildSpaces(final String id) {
		try {
			String qry = select + " count(" + TABLE_SPACES + "." + SPACEID + ") " + from + " " + TABLE_SPACES + " "
					+ where + " " + TABLE_SPACES + "." + PARENTSPACEID + "='$" + SPACEID + "' and " + TABLE_SPACES + "."
					+ TYPE + "=" + SPACE_TYPE_COMMENT;
			qry = qry.replace("$" + SPACEID, sqlValue(id));
			return db.sqlRecordCount(qry);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Counts spaces of the given types that have a read-status option whose value is 'false';
	 * spaces without that option row are not counted. Query errors are not caught here.
	 */
	public final int countUnreadSpaces(Collection<Byte> types) {
		final String qry = "select count(*) from " + TABLE_SPACES
				+ " where " + typeFilter(types) + " and exists(select * from " + TABLE_OPTIONS + " where "
				+ IPreferences.OPTION + "='" + IMessage.STATUS_READ
				+ "' and " + IPreferences.VALUE + "='false' and " + TABLE_SPACES + "." + SPACEID + "="
				+ TABLE_OPTIONS + "."
				+ SPACEID + ")";
		return db.sqlRecordCount(qry);
	}

	/**
	 * Passes null through unescaped, and a null appended to a StringBuilder or concatenated
	 * becomes the text "null".
	 */
	private static String sqlValue(final String value) {
		return value == null ? null : SqlUtils.escapeSql(value);
	}

	/**
	 * Joins one equality per key with "and", e.g. {owner=x, type=2} gives "(owner='x' and
	 * type='2')" in the map's iteration order. An empty map gives an empty string.
	 */
	private static String formatOptionFilter(final Map<String, String> options) {
		final StringBuilder b = new StringBuilder();
		if (!options.isEmpty()) {
			final Iterator<String> keys = options.keySet().iterator();
			b.append("(");
			while (keys.hasNext()) {
				final String key = keys.next();
				b.append(key).append("='").append(sqlValue(options.get(key))).append("'");
				if (keys.hasNext()) {
					b.append(" and ");
				}
			}
			b.append(")");
		}
		return b.toString();
	}

	/**
	 * Joins one equality per type with "or", e.g. {1,4} gives "(type=1 or type=4)" with the TYPE
	 * column name; buildSpaceQuery calls it only for a non-empty collection.
	 */
	private static String typeFilter(Collection<Byte> types) {
		final StringBuilder b = new StringBuilder();
		b.append("(");
		Iterator<Byte> tIterator = types.iterator();
		while (tIterator.hasNext()) {
			Byte tByte = tIterator.next();
			b.append(TYPE).append("=").append(tByte);
			if (tIterator.hasNext()) {
				b.append(" or ");
			}
		}
		b.append(")");
		return b.toString();
	}

	/**
	 * Builds "or"-joined equalities on one column, e.g. key k with values {a,b} gives "(k='a' or
	 * k='b')".
	 */
	private static String optionValueFilter(final String key, final Collection<String> values) {
		final StringBuilder b = new StringBuilder();
		b.append("(");
		final Iterator<String> keys = values.iterator();
		while (keys.hasNext()) {
			final String s = keys.next();
			b.append(key).append("='").append(sqlValue(s)).append("'");
			if (keys.hasNext()) {
				b.append(" or ");
			}
		}
		b.append(")");
		return b.toString();
	}

	// a '+' in the search requires all terms to match, otherwise any term matches
	private static void appendSearchFilter(StringBuilder qry, String search) {
		boolean isPlus = false;
		// Lowercases and escapes the whole text before splitting, so the terms match the
		// lowercased columns. Example: "Red+Car" becomes terms red and car joined by "and", while
		// "red car" joins them by "or". Two spaces in a row yield an empty term, whose '%%'
		// pattern matches any non-null text.
		search = sqlValue(search.toLowerCase());
		if (search.contains("+")) {
			isPlus = true;
			search = search.replace("+", " ");
		}
		final String[] noPlus = search.split(" ");
		if (isPlus) {
			final Iterator<String> keys = Arrays.asList(noPlus).iterator();
			while (keys.hasNext()) {
				final String key = keys.next();
				qry.append("(lower(" + SUBJECT + ") LIKE '%").append(key).append("%' or ");
				qry.append("lower(" + DESCRIPTION + ") LIKE '%").append(
						key)
						.append("%')");
				if (keys.hasNext())
					qry.append(" and ");
			}
		} else {
			final Iterator<String> keys = Arrays.asList(noPlus).iterator();
			while (keys.hasNext()) {
				final String key = keys.next();
				qry.append("(lower(" + SUBJECT + ") LIKE '%").append(key).append("%' or ");
				qry.append("lower(" + DESCRIPTION + ") LIKE '%").append(
						key)
						.append("%')");
				if (keys.hasNext())
					qry.append(" or ");
			}
		}
	}
}
