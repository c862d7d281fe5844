package com.eldanex.persistence.sql.files;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.store.Persistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores file records in one table per space, named TABLE_FILES5 with the space id appended by
 * SqlUtils.appendLongSuffix.
 */
public final class FileSqlDao implements IFile, ISQL {
    private IDatabaseService database;

    private Persistence fileHelper;

    public FileSqlDao(IDatabaseService database) {
        this.database = database;
    }

    /**
     * Create per-space file table if not exists
     * @param spaceId the space id
     */
    public final void createTable(long spaceId) {
        try {
            // The "if not exists" clause lets this run before every insert and leave an existing
            // table and its rows as they are. URIID and MESGID are the only columns that accept
            // null.
            String ddl = create + " " + table + " if not exists " +
                    SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId) + " (" +
                    FILEID + " " + varchar + "(40) NOT NULL, " +
                    ISpace.SPACEID + " " + bigint + " NOT NULL, " +
                    IUser.USERID + " " + varchar + "(75) NOT NULL, " +
                    IUser.DEVICEID + " " + varchar + "(75) NOT NULL, " +
                    FILENAME + " " + longtext + " NOT NULL, " +
                    SIZE + " " + bigint + " NOT NULL, " +
                    URI + " " + longtext + " NOT NULL, " +
                    STATUS + " " + tinyint + " NOT NULL, " +
                    CREATED + " " + bigint + " NOT NULL, " +
                    URIID + " " + varchar + "(40)," +
                    IMessage.MESGID + " " + bigint +
                    ")";
            // Failures are ignored here, so a missing table shows up only when a later statement
            // against it fails.
            database.sqlExecute(ddl);
        } catch (Exception e) {

        }
    }

    /**
     * Drop per-space file table
     * @param spaceId the space id
     */
    public final void dropTable(long spaceId) {
        try {
            String ddl = drop + " " + table + " " +
                    SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId);
            database.sqlExecute(ddl);
        } catch (Exception e) {

        }
    }

    /**
     * Creates new file record and returns true if success
     * @param spaceId the space id
     * @param mesgId the message id
     * @param fileId the file id
     * @param filename the file's name
     * @param size the file size
     * @param uri the uri of the file
     * @param created the created time
     * @param userId the owner
     * @param deviceId the owner device
     * @param status the status of the file
     * @return true if file creation is success, false if the file already exists or the insert failed
     */
    public final boolean insertFile(long spaceId, long mesgId,
                                    String fileId, String filename, long size,
                                    String uri, long created, String userId,
                                    String deviceId, byte status) {
        // Create table if not exists
        createTable(spaceId);
        try {
            // A duplicate means the same space, message and file id together. The same fileId
            // under another message is inserted as a new row.
            Map<String, String> mesg = findFile(spaceId, mesgId, fileId);
            if (!mesg.isEmpty()) {
                return false; // file already exists
            }
            StringBuilder sql = new StringBuilder();
            sql.append(insert).append(" into ")
                    .append(SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId));
            sql.append(" (").append(IMessage.MESGID).append(",")
                    .append(ISpace.SPACEID).append(",")
                    .append(IUser.USERID).append(",")
                    .append(IUser.DEVICEID).append(",")
                    .append(FILEID).append(",")
                    .append(FILENAME).append(",")
                    .append(SIZE).append(",")
                    .append(URI).append(",")
                    .append(STATUS).append(",")
                    .append(CREATED).append(",")
                    .append(URIID)
                    .append(")");

            // URIID is a name-based UUID of the uri bytes, so equal uris always get equal URIID
            // values. A null uri throws here, and the catch turns that into false.
            UUID uid = UUID.nameUUIDFromBytes(uri.getBytes());
            sql.append("  VALUES ");
            // The values must follow the column order above. Strings are quoted and escaped, and
            // numbers are appended as they are.
            sql.append("(").append(mesgId).append(",")
                    .append(spaceId).append(",")
                    .append("'").append(SqlUtils.escapeSql(userId)).append("',")
                    .append("'").append(SqlUtils.escapeSql(deviceId)).append("',")
                    .append("'").append(SqlUtils.escapeSql(fileId)).append("',")
                    .append("'").append(SqlUtils.escapeSql(filename)).append("',")
                    .append(size).append(",")
                    .append("'").append(SqlUtils.escapeSql(uri)).append("',")
                    .append(status).append(",")
                    .append(created).append(",")
                    .append("'").append(uid.toString()).append("'").append(")");
            database.sqlExecute(sql.toString());
        } catch (Exception e) {
            // Any exception from the lookup or the insert gives false, just as a duplicate does,
            // so the caller cannot tell the two apart.
            return false;
        }
        return true;
    }

    /**
     * Deletes all files of specified message
     * @param spaceId the space id
     * @param mesgId the message file reference
     */
    private void deleteByMessage(long spaceId, long mesgId) {
        try {
            String query = delete + " " + from + " "
                    + SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId)
                    + " " + where + " " + IMessage.MESGID + "=" + mesgId;
            database.sqlExecute(query);
        } catch (Exception e) {

        }
    }

    /**
     * Lists the files of the specified message, ordered by sortField when it is given
     */
    public final List<Map<String, String>> listFiles(long spaceId, long mesgId, String sortField, boolean ascending) {
        // Rows are filtered by message id only, because the table already holds a single space.
        String q = select + " * " + from + " " + SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId) + " " + where +
                " " + IMessage.MESGID + "=" + mesgId;
        if (sortField != null) {
            // sortField is concatenated straight into the SQL, so it must match a known column
            // name, ignoring case. Any other value throws before a query is built.
            if (!isColumn(sortField)) {
                throw new IllegalArgumentException("Unknown sort field: " + sortField);
            }
            q += " order by " + sortField + " " + (ascending ? " asc" : " desc");
        }
        return SqlUtils.runQuery(q, database);
    }

    /**
     * Lists the files of the space as paged result
     * @param spaceId the space id
     * @param pageSize the page size
     * @return paged result
     */
    public final IPagedResult pagedFiles(long spaceId, long pageSize) {
        // This selects every row of the space's table. pageSize is passed to PagedResult without
        // any check.
        String q = select + " * " + from + " " + SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId) + " "
                + where + " " + ISpace.SPACEID + "= '" + spaceId + "'";
        return new PagedResult(database, q, pageSize);
    }

    /**
     * Finds a file record; returns an empty map if none matches
     */
    public final Map<String, String> findFile(long spaceId, long mesgId, String fileId) {
        // Only the first row is returned when several match.
        String query = select + " * " + from + " "
                + SqlUtils.appendLongSuffix(TABLE_FILES5, spaceId) + " "
                + where + " " + ISpace.SPACEID + "=" + spaceId + " and "
                + IMessage.MESGID + "=" + mesgId + " and " + FILEID + "='"
                + SqlUtils.escapeSql(fileId) + "'";
        List<Map<String, String>> list = SqlUtils.runQuery(query, database);
        if (list.isEmpty()) {
            // Returns an empty map, never null, so callers such as insertFile can test isEmpty().
            return new HashMap<>(0);
        }
        return list.get(0);
    }

    /**
     * Updates any file record with specified attributes
     * @param spaceId the space id
     * @param fileId the file id
     * @param key the file attribute which should be updated
     * @param value the value of the file attribute
     */
    public final void updateFile(String spaceId, String fileId, String key, String value) {
        try {
            // key is placed directly into the SET clause, so an unknown column name makes the
            // method return without doing anything.
            if (!isColumn(key)) {
                return;
            }
            // spaceId arrives as text. Whitespace is trimmed, and a non-numeric value throws
            // NumberFormatException, which the catch swallows, so nothing is updated.
            long space = Long.parseLong(spaceId.trim());
            // The WHERE clause filters on file id alone, so every row with that id in the space's
            // table is updated, whatever its message.
            String query = update + " " + TABLE_FILES5 + "_" + space + " set " + key + "='"
                    + SqlUtils.escapeSql(value) + "' " + where + " " + FILEID + " = '"
                    + SqlUtils.escapeSql(fileId) + "'";
            database.sqlExecute(query);
        } catch (Exception e) {

        }
    }

    /**
     * Compares the name, ignoring case, with the columns createTable defines. This guards every
     * column name that is put directly into SQL.
     */
    private static boolean isColumn(String name) {
        String[] columns = {FILEID, ISpace.SPACEID, IUser.USERID, IUser.DEVICEID, FILENAME,
                SIZE, URI, STATUS, CREATED, URIID, IMessage.MESGID};
        for (String column : columns) {
            if (column.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
