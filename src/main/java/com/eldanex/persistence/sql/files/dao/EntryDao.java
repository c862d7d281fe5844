package com.eldanex.persistence.sql.files.dao;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stores entries (spaces with numeric ids) in TABLE_SPACES5 and their options in TABLE_OPTIONS5,
 * the long-id twin of the tables that SpaceStore keeps. Values always go in as statement
 * parameters.
 */
public final class EntryDao implements ISpace, ISQL {
    private IDatabaseService database;

    public EntryDao(IDatabaseService database) {
        this.database = database;
        try {
            database.sqlExecute(create + " " + table + " if not exists " + TABLE_SPACES5 + " (" +
                    SPACEID + " " + bigint + " NOT NULL, " +
                    PARENTSPACEID + " " + bigint + ", " +
                    OWNER + " " + varchar + "(75) NOT NULL, " +
                    SUBJECT + " " + longtext + ", " +
                    DESCRIPTION + " " + longtext + ", " +
                    TYPE + " " + tinyint + " NOT NULL, " +
                    CREATED + " " + bigint + " NOT NULL, " +
                    MODIFIED + " " + bigint + ", " +
                    "primary key(" + SPACEID + "))");
        } catch (Exception e) {
        }
        try {
            database.sqlExecute(create + " " + table + " if not exists " + TABLE_OPTIONS5 + " (" +
                    SPACEID + " " + bigint + " NOT NULL, " +
                    IPreferences.OPTION + " " + longtext + " NOT NULL, " +
                    IPreferences.VALUE + " " + longtext + ")");
        } catch (Exception e) {
        }
    }

    private List<Map<String, String>> query(String sql, Object... args) {
        List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
        try (Connection conn = database.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            ResultSet rs = st.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int c = 1; c <= columns; c++)
                    row.put(rs.getMetaData().getColumnName(c), rs.getString(c));
                rows.add(row);
            }
        } catch (Exception e) {
        }
        return rows;
    }

    private void execute(String sql, Object... args) {
        try (Connection conn = database.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            st.executeUpdate();
        } catch (Exception e) {
        }
    }

    /**
     * Pages the entries that the filter selects. The ids are looked up with parameters; the pager
     * then reads those rows by id.
     */
    private IPagedResult pageWhere(String filter, Object... args) {
        StringBuilder ids = new StringBuilder();
        for (Map<String, String> row : query(select + SPACEID + " " + from + TABLE_SPACES5 + where + filter, args))
            ids.append(ids.length() == 0 ? "" : ",").append(Long.parseLong(row.get(SPACEID)));
        return new PagedResult(database, select + " * " + from + TABLE_SPACES5 + where
                + (ids.length() == 0 ? "1=0" : SPACEID + " in (" + ids + ")"), 10L);
    }

    /**
     * Returns the entry with this id, adding it first when there is none.
     */
    public final Map<String, String> findEntry(long parentid, long entryid, String owner, String subject,
            String description, byte type, long created) {
        if (getEntry(entryid).isEmpty())
            execute("insert into " + TABLE_SPACES5 + " (" + SPACEID + "," + PARENTSPACEID + "," + OWNER + ","
                    + SUBJECT + "," + DESCRIPTION + "," + TYPE + "," + CREATED + "," + MODIFIED
                    + ") values (?,?,?,?,?,?,?,?)",
                    entryid, parentid, owner, subject, description, type, created, created);
        return getEntry(entryid);
    }

    public final IPagedResult pageEntries() {
        return new PagedResult(database, select + " * " + from + TABLE_SPACES5, 10L);
    }

    public final IPagedResult pageEntriesByType(byte type) {
        return pageWhere(TYPE + "=?", type);
    }

    public final Map<String, String> getEntry(long entryid) {
        List<Map<String, String>> rows = query(select + " * " + from + TABLE_SPACES5 + where + SPACEID + "=?", entryid);
        return rows.isEmpty() ? new HashMap<String, String>(0) : rows.get(0);
    }

    /**
     * Entries of an owner whose subject, or id, is the given text.
     */
    public final IPagedResult pageEntriesByName(String owner, String subjectOrId) {
        return pageWhere(OWNER + "=? and (" + SUBJECT + "=? or cast(" + SPACEID + " as varchar)=?)",
                owner, subjectOrId, subjectOrId);
    }

    public final void purgeEntry(long entryid) {
        execute(delete + from + TABLE_SPACES5 + where + SPACEID + "=?", entryid);
    }

    public final void clearEntry(long entryid) {
        execute(delete + from + TABLE_OPTIONS5 + where + SPACEID + "=?", entryid);
    }

    /**
     * Entries of an owner; with like set, of every owner that contains the text.
     */
    public final List<Map<String, String>> listEntries(String owner, boolean like) {
        return like ? query(select + " * " + from + TABLE_SPACES5 + where + OWNER + " like ?", "%" + owner + "%")
                : query(select + " * " + from + TABLE_SPACES5 + where + OWNER + "=?", owner);
    }

    /**
     * Sets one option of the entry, replacing its earlier value.
     */
    public final void updateEntry(long entryid, String option, String value) {
        execute(delete + from + TABLE_OPTIONS5 + where + SPACEID + "=?" + and + IPreferences.OPTION + "=?",
                entryid, option);
        execute("insert into " + TABLE_OPTIONS5 + " (" + SPACEID + "," + IPreferences.OPTION + ","
                + IPreferences.VALUE + ") values (?,?,?)", entryid, option, value);
    }

    /**
     * The options of the entry, by name.
     */
    public final Map<String, String> findEntryById(long entryid) {
        Map<String, String> options = new HashMap<String, String>();
        for (Map<String, String> row : query(select + " * " + from + TABLE_OPTIONS5 + where + SPACEID + "=?", entryid))
            options.put(row.get(IPreferences.OPTION), row.get(IPreferences.VALUE));
        return options;
    }

    /**
     * Removes the entry together with its options.
     */
    public final void removeEntry(long entryid) {
        clearEntry(entryid);
        purgeEntry(entryid);
    }
}
