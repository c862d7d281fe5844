/*
 * Records file transfers in a single SQL table through the database service. The private
 * constructor creates the table and its two indexes, and every other method builds SQL text by
 * concatenation or placeholder replacement, with string values escaped, then runs it through the
 * service or SqlUtils. Inserts fill in missing device ids and IP addresses. Queries return a paged
 * result, lists of row maps, counts or a yes/no answer. Apart from the database handle, the only
 * shared state is pendingDeletes, which stops the same space delete or space-plus-file delete from
 * running twice at once. Failures of sqlExecute and sqlRecordCount are caught and dropped, so
 * callers see no error.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Keeps track of file transfers
 */

final public class TransferLog implements IUser, ISQL {

	IDatabaseService db;

	/**
	 * Null passes through unchanged so that optional values can be handled by the caller; any
	 * other value is quoted by SqlUtils.escapeSql.
	 */
	private static String escape(String value) {
		return value == null ? null : SqlUtils.escapeSql(value);
	}

	/**
	 * The indexes are built on the table, so the table is created first; both steps run before any
	 * insert or query can reach this instance.
	 */
	private TransferLog(IDatabaseService db) {
		this.db = db;
		createTable();
		createIndexes();
	}

	private void createTable() {
		try {
			// The created column holds epoch milliseconds, and the contact columns describe the
			// other side of the transfer. "if not exists" lets this statement run on every
			// construction.
			String sql = create + " " + table + " if not exists " + TABLE_XFERLOG + " (" + USERID + " " + varchar + "(75) NOT NULL, " + ISpace.SUBJECT + " " + longtext + ", " + ISpace.SPACEID + " " + varchar + "(40) NOT NULL, " + IFile.FILENAME + " " + longtext + ", " + IFile.FILEID + " " + varchar + "(40) NOT NULL, " + IFile.STATUS + " " + tinyint + " NOT NULL, " + INetwork.IP + " "
					+ varchar + "(50), " + CREATED + " " + bigint + " NOT NULL, " + DEVICEID + " " + varchar + "(40) NOT NULL, " + BW + " " + integer + ", " + IFile.SIZE + " " + bigint + ", " + USERIDCONTACT + " "
					+ varchar + "(75), " + DEVICEIDCONTACT + " " + varchar + "(40), " + IPCONTACT + " " + varchar + "(50))";
			db.sqlExecute(sql);
		} catch (Exception ee) {
		}
	}

	private void createIndexes() {
		System.currentTimeMillis();
		try {
			// The column order matches the filters used by queryPaged and the per-user counts:
			// space, then user, device, time and status.
			db.sqlExecute(create + " " + index + " if not exists index_" + TABLE_XFERLOG + "1" + " on " + TABLE_XFERLOG + "(" + ISpace.SPACEID + "," + USERID + "," + DEVICEID + "," + IFile.CREATED + "," + IFile.STATUS + ")");
		} catch (Exception ee) {
		}
		try {
			// Serves the lookups and deletes keyed on space, file id and device.
			db.sqlExecute(create + " " + index + " if not exists index_" + TABLE_XFERLOG + "2" + " on " + TABLE_XFERLOG + "(" + ISpace.SPACEID + "," + IFile.FILEID + "," + DEVICEID + ")");
		} catch (Exception ee) {
		}
	}

	/**
	 * Adds the device and bandwidth columns to tables that lack them. Each statement has its own
	 * try, so one failure does not skip the rest. The index names are the same as in
	 * createIndexes, so "if not exists" leaves an existing index untouched.
	 */
	private void upgradeTable() {
		try {
			db.sqlExecute(alter + " " + " " + table + " " + TABLE_XFERLOG + " add IF NOT EXISTS " + DEVICEID + " " + varchar + "(40) NOT NULL");
		} catch (Throwable x) {
		}
		try {
			db.sqlExecute(alter + " " + " " + table + " " + TABLE_XFERLOG + " add IF NOT EXISTS " + BW + " " + integer);
		} catch (Throwable x) {
		}
		try {
			db.sqlExecute(create + " " + index + " if not exists index_" + TABLE_XFERLOG + "1" + " on " + TABLE_XFERLOG + "(" + ISpace.SPACEID + "," + IFile.FILEID + "," + USERID + "," + DEVICEID + ")");
		} catch (Exception ex) {
		}

		try {
			db.sqlExecute(create + " " + index + " if not exists index_" + TABLE_XFERLOG + "2" + " on " + TABLE_XFERLOG + "(" + IFile.STATUS + "," + DEVICEID + "," + USERID + "," + CREATED + ")");
		} catch (Exception ex) {
		}
	}

	private void insert2(String user, String deviceid, String ip, String userContact, String deviceidContact, String ipContact, String subject, String space, String filename, String fileid, byte x, Date now, int bw, long size) {
		if (deviceid == null)
			deviceid = "default";
		if (ip == null || !NetworkService.isValidIPv4(ip))
			ip = "127.0.0.1";
		if (ipContact == null || !NetworkService.isValidIPv4(ipContact))
			ipContact = "127.0.0.1";
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(TABLE_XFERLOG);
		sql.append(" (").append(USERID).append(",").append(DEVICEID).append(",").append(INetwork.IP).append(",").append(USERIDCONTACT).append(",").append(DEVICEIDCONTACT).append(",").append(IPCONTACT).append(",").append(ISpace.SUBJECT).append(",").append(ISpace.SPACEID).append(",")
				.append(IFile.FILENAME).append(",").append(IFile.FILEID).append(",").append(IFile.STATUS).append(",").append(CREATED).append(",").append(BW).append(",").append(IFile.SIZE).append(")");
		sql.append("  VALUES ('").append(escape(user)).append("','").append(SqlUtils.escapeSql(deviceid)).append("','").append(ip).append("','").append(escape(userContact)).append("','").append(SqlUtils.escapeSql(deviceidContact)).append("','").append(ipContact).append("','")
				.append(SqlUtils.escapeSql(subject)).append("','").append(escape(space)).append("','").append(SqlUtils.escapeSql(filename)).append("','").append(escape(fileid)).append("',").append(x).append(",").append(now.getTime()).append(",").append(bw).append(",").append(size).append(")");
		try {
			db.sqlExecute(sql.toString());
		} catch (Exception exx) {
		}
	}

	/**
	 * User must be non-null. "Anyone" or "*" in any case turns into "%", which drops the user
	 * filter. A status of zero or less means any status. The time window is exclusive at since and
	 * inclusive at until. orderby is appended as given, as a column name.
	 */
	private IPagedResult queryPaged(String spaceid, String user, String deviceid, Date since, Date until, byte status, String orderby, boolean asc, int pagesize) {

		if (user.equalsIgnoreCase("Anyone") || user.equalsIgnoreCase("*"))
			user = "%";

		StringBuilder sql = new StringBuilder();

		sql.append(select).append(" * ").append(from).append(TABLE_XFERLOG).append(" ").append(where);
		if (spaceid != null)
			sql.append(ISpace.SPACEID).append("='").append(escape(spaceid)).append("'");
		if (!user.equalsIgnoreCase("%"))
			sql.append((spaceid != null) ? and : "").append(USERID).append("='").append(escape(user)).append("'");
		if (deviceid != null && !deviceid.equalsIgnoreCase("%"))
			sql.append(and).append(DEVICEID).append("='").append(escape(deviceid)).append("'");
		if (status > 0)
			sql.append(and).append(IFile.STATUS).append("=").append(status);

		if (since != null)
			sql.append(and).append(IFile.CREATED).append(">").append(since.getTime());
		if (until != null)
			sql.append(and).append(IFile.CREATED).append("<=").append(until.getTime());
		if (orderby != null)
			sql.append(ISQL.orderby).append(orderby).append(" ").append(asc ? "asc" : "desc");
		String SQL = sql.toString();
		// Only the SQL text and page size are handed over; rows are fetched by PagedResult.
		return new PagedResult(db, SQL, pagesize);
	}

	/**
	 * User is matched with LIKE, so "%" matches every user. Rows are returned oldest first within
	 * the window. For example, after=1000 and before=2000 selects created values 1001 through
	 * 2000.
	 */
	private List<Map<String, String>> findByUserStatusBetween(byte x, String user, Date after, Date before) {

		if (user.equalsIgnoreCase("Anyone") || user.equalsIgnoreCase("*"))
			user = "%";

		// Each $name token is replaced below with String.replace, which swaps every occurrence of
		// that token.
		String sql = select + " * " + from + " " + TABLE_XFERLOG + " " + where + " " + USERID + " LIKE '" + "$" + USERID + "' and " + IFile.STATUS + "= " + "$" + IFile.STATUS + " and " + CREATED + "> $AFTER and " + CREATED + "<= $BEFORE order by "
				+ CREATED + " asc";

		sql = sql.replace("$" + USERID, escape(user));
		sql = sql.replace("$" + IFile.STATUS, Byte.toString((byte) x));
		sql = sql.replace("$AFTER", Long.toString(after.getTime()));
		sql = sql.replace("$BEFORE", Long.toString(before.getTime()));

		List<Map<String, String>> result = SqlUtils.runQuery(sql, db);

		if (result.isEmpty())
			return new ArrayList<Map<String, String>>(0);
		return result;

	}

	/**
	 * Returns every transfer in the space, oldest first, using exact equality on the space id.
	 */
	private List<Map<String, String>> findBySpace(String spaceid) {

		String sql = select + " * " + from + " " + TABLE_XFERLOG + " " + where + " " + ISpace.SPACEID + "= " + "'$" + ISpace.SPACEID + "' " + "order by " + CREATED + " asc";

		sql = sql.replace("$" + ISpace.SPACEID, escape(spaceid));

		List<Map<String, String>> result = SqlUtils.runQuery(sql, db);

		if (result.isEmpty())
			return new ArrayList<Map<String, String>>(0);
		return result;

	}

	/**
	 * The space id is matched with LIKE, so a value containing % counts across spaces. Any error
	 * gives 0, which cannot be told apart from no matching rows.
	 */
	private int countBySpaceStatus(String spaceid, byte x) {
		int count = 0;
		try {
			String sql = select + " count(*) " + from + " " + TABLE_XFERLOG + " " + where + " " + ISpace.SPACEID + " LIKE '" + "$" + ISpace.SPACEID + "' " // spaceid
					+ " and STATUS= $STATUS";
			sql = sql.replace("$" + ISpace.SPACEID, escape(spaceid));
			sql = sql.replace("$STATUS", Byte.toString((byte) x));
			count = db.sqlRecordCount(sql);
		} catch (Exception ee) {
		}
		return count;
	}

	/**
	 * Space is matched exactly, while user and device use LIKE, so passing "%" for either counts
	 * all users or all devices in that space.
	 */
	private int countBySpaceUserDevice(String spaceid, String user, String deviceid, byte x) {
		int count = 0;
		try {
			String sql = select + " count(*) " + from + " " + TABLE_XFERLOG + " " + where + " " + ISpace.SPACEID + "= '" + "$" + ISpace.SPACEID + "' " // spaceid
					+ " " + and + " " + USERID + " LIKE '" + "$" + USERID + "' " + and + " " + DEVICEID + " LIKE '" + "$" + DEVICEID + "' and STATUS= $STATUS";
			sql = sql.replace("$" + ISpace.SPACEID, escape(spaceid));
			sql = sql.replace("$" + USERID, escape(user));
			sql = sql.replace("$" + DEVICEID, escape(deviceid));
			sql = sql.replace("$STATUS", Byte.toString((byte) x));
			count = db.sqlRecordCount(sql);
		} catch (Exception ee) {
		}
		return count;
	}

	/**
	 * Keys are either a space id or a space id joined directly to a file id. The synchronized
	 * wrapper makes single calls thread-safe, and the async methods also lock on it so that their
	 * check and add happen as one step.
	 */
	private Collection<String> pendingDeletes = Collections.synchronizedCollection(new HashSet<String>());

	/**
	 * Returns at once if a delete for the same key is already in progress. The finally block frees
	 * the key even when the statement throws.
	 */
	public final void deleteBySpace(final String spaceid) {
		final String key = spaceid;
		if (pendingDeletes.contains(key))
			return;
		pendingDeletes.add(key);
		try {
			String sql = delete + " " + from + " " + TABLE_XFERLOG + " " + where + " " + ISpace.SPACEID + "='" + escape(spaceid) + "'";
			db.sqlExecute(sql);
		} catch (Exception e) {
		} finally {
			pendingDeletes.remove(key);
		}
	}

	private void deleteByFile(String spaceid, String fileid) {
		try {
			String sql = delete + " " + from + " " + TABLE_XFERLOG + " " + where + " " + ISpace.SPACEID + "='$" + ISpace.SPACEID + "' and " + IFile.FILEID + "='$" + IFile.FILEID + "'";
			sql = sql.replace("$" + ISpace.SPACEID, escape(spaceid));
			sql = sql.replace("$" + IFile.FILEID, escape(fileid));
			db.sqlExecute(sql);
		} catch (Exception ee) {
		}
	}

	/**
	 * The key joins both ids, so space "s1" with file "f9" gives "s1f9". The delete runs on a new
	 * thread, and the caller returns without waiting.
	 */
	private void deleteByFileAsync(final String spaceid, final String fileid) {
		final String key = spaceid + fileid;
		synchronized (pendingDeletes) {
			if (pendingDeletes.contains(key))
				return;
			pendingDeletes.add(key);

			new Thread() {
				@Override
				public final void run() {
					try {
						deleteByFile(spaceid, fileid);
					} catch (Exception ex) {
						pendingDeletes.remove(key);
					}
				}
			}.start();
		}
	}

	/**
	 * The space id is held in pendingDeletes until the worker thread finishes, whatever the
	 * outcome.
	 */
	private void deleteBySpaceAsync(final String spaceid) {
		synchronized (pendingDeletes) {
			if (pendingDeletes.contains(spaceid))
				return;
			pendingDeletes.add(spaceid);

			new Thread() {
				@Override
				public final void run() {
					try {
						deleteBySpace(DEVICEID);
					} catch (Exception e) {
					} finally {
						pendingDeletes.remove(spaceid);
					}
				}
			}.start();
		}
	}

	/**
	 * The TreeMap orders the columns by name, so the generated WHERE text is the same for the same
	 * inputs. The status is compared as its decimal string inside quotes.
	 */
	private boolean exists2(String space, String fileid, String user, String deviceid, byte x) {
		Map<String, String> map = new TreeMap<String, String>();
		map.put(USERID, user);
		map.put(DEVICEID, deviceid);
		map.put(ISpace.SPACEID, space);
		map.put(IFile.FILEID, fileid);
		map.put(ISpace.STATUS, Byte.toString(x));
		return existsWhere(map);
	}

	/**
	 * Every entry becomes an escaped, quoted equality test, joined with " and ". limit 1 is used
	 * because only the presence of a row matters.
	 */
	private boolean existsWhere(Map<String, String> where) {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		for (Iterator<String> i = where.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			sql.append(key).append("='").append(escape(where.get(key))).append("'");
			if (i.hasNext())
				sql.append(" and ");
		}
		sql.append(")");

		List<Map<String, String>> result = SqlUtils.runQuery("select * from " + TABLE_XFERLOG + " " + ISQL.where + " " + sql.toString() + " limit 1", db);
		return (!result.isEmpty());

	}

	private void truncate() {
		SqlUtils.printTable(TABLE_XFERLOG, db);
	}

}
