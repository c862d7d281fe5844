/*
 * Gathers the string constants that SQL persistence code uses to build statements. Table names
 * come from the TableName values inherited from SqlDefinitions, keyword text comes from
 * SqlKeyword, and punctuation and operators are literals. Interface fields are implicitly public,
 * static and final, so the fields declared without final are still constants. The table-name and
 * keyword fields are computed from the enums when the interface is initialized, so their text is
 * whatever getTableName and getText return.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.persistence.sql.file.SqlDefinitions;

/**
 * <code>ISQL</code> Defines SQL related constants This is used by all SQL
 * persistence services.<br>
 * Its used for defining table names, sql statements and strings. defined within
 * SqlDefinitions
 * 
 *
 */
public interface ISQL extends SqlDefinitions {

	/**
	 * Database table names
	 */
	public static String TABLE_XFERLOG = TableName.xferlog.getTableName();
	/**
	 * Each constant gives one table's name; the constant names follow the TableName value they
	 * read, except for a few such as TABLE_FILESSTATUSPENDINGRECEIVE, which reads
	 * filesstatuspendingrcv.
	 */
	public static String TABLE_SPACES = TableName.spaces.getTableName();
	public static String TABLE_OPTIONS = TableName.options.getTableName();
	public static String TABLE_MEMBERS = TableName.members.getTableName();
	public static String TABLE_SENTSPACES = TableName.sentspaces.getTableName();
	public static String TABLE_FILES = TableName.files.getTableName();
	public static String TABLE_FILESDELETED = TableName.filesdeleted.getTableName();
	public static String TABLE_SYNCFOLDERS = TableName.syncfolders.getTableName();
	public static String TABLE_PREFERENCES = TableName.preferences.getTableName();
	public static String TABLE_MESSAGESPENDINGSEND = TableName.messagespendingsend.getTableName();
	public static String TABLE_MESSAGESFILES = TableName.messagesfiles.getTableName();
	public static String TABLE_FILESSTATUSPENDINGSEND = TableName.filesstatuspendingsend.getTableName();
	public static String TABLE_FILESSTATUSPENDINGRECEIVE = TableName.filesstatuspendingrcv.getTableName();
	public static String TABLE_FILESSTATUSFAILED = TableName.filesstatusfailed.getTableName();
	public static String TABLE_SPACE_FILES = TableName.spacefiles.getTableName();
	public static String TABLE_SPACE_XFERLOG_IN = TableName.spacexferlogin.getTableName();
	public static String TABLE_SPACE_XFERLOG_OUT = TableName.spacexferlogout.getTableName();
	public static String TABLE_SPACE_SYNCFOLDERS = TableName.spacesyncfolders.getTableName();

	public static String TABLE_SPACE_MESSAGES = TableName.spacemessages.getTableName();

	/**
	 * A second group of table names, each read from its own TableName value ending in 5, separate
	 * from the tables above with similar names.
	 */
	public static String TABLE_SPACES5 = TableName.spaces5.getTableName();
	public static String TABLE_MESSAGES5 = TableName.messages5.getTableName();
	public static String TABLE_MEMBERS5 = TableName.members5.getTableName();
	public static String TABLE_FILES5 = TableName.files5.getTableName();
	public static String TABLE_OPTIONS5 = TableName.options5.getTableName();

	public static String TABLE_COMPRESSION = TableName.compression.getTableName();
	public static String TABLE_ERRORS = TableName.errors.getTableName();

	/**
	 * These fragments are concatenated into SQL text. STR_STAR, STR_LIKE, STR_ASC and STR_DESC
	 * include their own spaces, while the operators and brackets do not. For example, "a" +
	 * STR_EQUALS + "'x'" gives "a='x'", but joining two words needs STR_SPACE between them.
	 */
	public static String STR_EQUALS = "=";
	public static String STR_NOTEQUALS = "<>";
	public static String STR_SPACE = " ";
	public static String STR_COMMA = ",";
	public static String STR_LB = "(";
	public static String STR_RB = ")";
	public static String STR_QT = "'";
	public static String STR_DOT = ".";
	public static String STR_STAR = " * ";
	public static String STR_MORETHAN = ">";
	public static String STR_LESSTHAN = "<";
	public static String STR_LESSTHANEQ = "<=";

	public static String STR_LIKE = " LIKE ";
	public static String STR_ASC = " asc ";
	public static String STR_DESC = " desc ";

	/**
	 * Statement keywords come from SqlKeyword.getText, so any spacing or case they carry is set by
	 * that enum.
	 */
	public final static String create = SqlKeyword.create.getText();
	public final static String select = SqlKeyword.select.getText();
	public final static String delete = SqlKeyword.delete.getText();
	public final static String update = SqlKeyword.update.getText();
	public final static String alter = SqlKeyword.alter.getText();
	public final static String drop = SqlKeyword.drop.getText();
	public final static String insert = SqlKeyword.insert.getText();
	public final static String merge = SqlKeyword.merge.getText();

	public final static String union = SqlKeyword.union.getText();

	public final static String table = SqlKeyword.table.getText();
	public final static String index = SqlKeyword.index.getText();

	/**
	 * Column type names used when building table definitions.
	 */
	public final static String varchar = SqlKeyword.varchar.getText();
	public final static String longtext = SqlKeyword.longtext.getText();
	public final static String tinyint = SqlKeyword.tinyint.getText();
	public final static String integer = SqlKeyword.integer.getText();
	public final static String bigint = SqlKeyword.bigint.getText();

	/**
	 * Clause and function keywords for the WHERE, LIMIT, ORDER BY and COUNT parts of queries.
	 */
	public final static String from = SqlKeyword.from.getText();
	public final static String where = SqlKeyword.where.getText();
	public final static String exists = SqlKeyword.exists.getText();
	public final static String and = SqlKeyword.and.getText();
	public final static String not = SqlKeyword.not.getText();
	public final static String limit = SqlKeyword.limit.getText();
	public final static String like = SqlKeyword.like.getText();
	public final static String orderby = SqlKeyword.orderby.getText();
	public final static String count = SqlKeyword.count.getText();

}
