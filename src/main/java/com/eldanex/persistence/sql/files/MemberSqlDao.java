package com.eldanex.persistence.sql.files;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.store.Persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores space membership in one table per space, with one row for each user and device pair.
 */
public final class MemberSqlDao implements ISQL {
    private IDatabaseService database;

    private Persistence helper;

    public MemberSqlDao(IDatabaseService database) {
        this.database = database;
    }

    /**
     * addMember repeats this DDL inline, so a column change must be made in both places.
     */
    private void createTable(long spaceId) {
        try {
            String ddl = create + " " + table + " if not exists " +
                    SqlUtils.appendLongSuffix(TABLE_MEMBERS5, spaceId) + " (" +
                    ISpace.SPACEID + " " + bigint + " NOT NULL, " +
                    IUser.USERID + " " + varchar + "(75) NOT NULL, " +
                    IUser.DEVICEID + " " + varchar + "(40) NOT NULL, " +
                    "primary key(" + ISpace.SPACEID + "," + IUser.USERID + "," + IUser.DEVICEID + ")" +
                    ")";
            database.sqlExecute(ddl);
        } catch (Exception e) {

        }
    }

    /**
     * Drops the member table of specified space id
     * @param spaceId the space id
     */
    public final void dropTable(long spaceId) {
        try {
            String ddl = drop + " " + table + " "
                    + SqlUtils.appendLongSuffix(TABLE_MEMBERS5, spaceId);
            database.sqlExecute(ddl);
        } catch (Exception e) {

        }
    }

    /**
     * Adds the user to the specified space id
     * @param spaceId the space id
     * @param userId the user id
     * @param deviceId the device id
     */
    public final void addMember(long spaceId, String userId, String deviceId) {
        try {
            String ddl = create + " " + table + " if not exists " +
                    SqlUtils.appendLongSuffix(TABLE_MEMBERS5, spaceId) + " (" +
                    ISpace.SPACEID + " " + bigint + " NOT NULL, " +
                    IUser.USERID + " " + varchar + "(75) NOT NULL, " +
                    IUser.DEVICEID + " " + varchar + "(40) NOT NULL, " +
                    "primary key(" + ISpace.SPACEID + "," + IUser.USERID + "," + IUser.DEVICEID + ")" +
                    ")";
            // Table creation errors are ignored here, and the insert below still runs.
            database.sqlExecute(ddl);
        } catch (Exception e) {

        }
        // A null device is stored as "default", so removeMember maps null the same way to find
        // that row.
        if (deviceId == null) {
            deviceId = "default";
        }
        // hasMember returns false on a query error, so the insert is still tried. The primary key
        // rejects a duplicate that arrives between the check and the insert, and the catch
        // swallows that failure.
        boolean newEntry = !hasMember(spaceId, userId, deviceId);
        if (newEntry) {
            StringBuilder sql = new StringBuilder();
            sql.append("insert into ")
                    .append(SqlUtils.appendLongSuffix(ISQL.TABLE_MEMBERS5, spaceId));
            sql.append(" (").append(ISpace.SPACEID).append(",")
                    .append(IUser.USERID).append(",")
                    .append(IUser.DEVICEID).append(")");
            sql.append("  VALUES ");
            sql.append("(").append(spaceId).append(",'")
                    .append(SqlUtils.escapeSql(userId)).append("','")
                    .append(SqlUtils.escapeSql(deviceId)).append("')");
            try {
                database.sqlExecute(sql.toString());
            } catch (Exception e) {
                if (!hasMember(spaceId, userId, deviceId)) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Removes the user from the specified space id
     * @param spaceId the space id
     * @param userId the user id
     * @param deviceId the device id
     */
    public final void removeMember(long spaceId, String userId, String deviceId) {
        // This matches addMember's default, so a member added with a null device can be removed
        // with a null device.
        if (deviceId == null) {
            deviceId = "default";
        }
        String query = delete + " " + from + " " + SqlUtils.appendLongSuffix(ISQL.TABLE_MEMBERS5, spaceId) + " " +
                where + " " + ISpace.SPACEID + "=" + spaceId + " and " + IUser.USERID + "='"
                + SqlUtils.escapeSql(userId) + "' and " +
                IUser.DEVICEID + "='" + SqlUtils.escapeSql(deviceId) + "'";
        try {
            database.sqlExecute(query);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * List all members of specified space id
     * @param spaceId the space id
     * @return List of members
     */
    public final List<Map<String, String>> listMembers(long spaceId) {
        String query = select + " * " + from + " " +
                SqlUtils.appendLongSuffix(ISQL.TABLE_MEMBERS5, spaceId) + " " +
                where + " " + ISpace.SPACEID + "= " + spaceId;
        List<Map<String, String>> list = SqlUtils.runQuery(query, database);
        // The result is never null when no members exist.
        if (list.isEmpty()) {
            return new ArrayList<Map<String, String>>(0);
        }
        return list;
    }

    /**
     * Determines whether the user, and the device if one is given, is a member of the specified space
     * @param spaceId the space id
     * @param userId the user id
     * @param deviceId the device id, or null to match any device
     * @return true if the user is in the specified space, false if not
     */
    public final boolean hasMember(long spaceId, String userId, String deviceId) {
        try {
            StringBuilder query = new StringBuilder();
            query.append(select).append(" * ").append(from).append(" ")
                    .append(SqlUtils.appendLongSuffix(ISQL.TABLE_MEMBERS5, spaceId)).append(" ")
                    .append(where).append(" ")
                    .append(ISpace.SPACEID).append("=").append(spaceId).append(" ")
                    .append(and).append(" ")
                    .append(IUser.USERID).append("='").append(SqlUtils.escapeSql(userId)).append("'");
            // A null device matches any device of the user. addMember replaces null with "default"
            // first, so its check is always for one exact device.
            if (deviceId != null) {
                query
                        .append(" ").append(and).append(" ")
                        .append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(deviceId)).append("'");
            }
            List<Map<String, String>> list = SqlUtils.runQuery(query.toString(), database);
            return !list.isEmpty();
        } catch (Exception e) {
            // A query failure reads as "not a member".
            return false;
        }
    }
}
