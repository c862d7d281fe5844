/*
 * Lets code that holds only a database service reach table-name building, escaping, raw queries
 * and printing, with no SQLService instance needed.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;

import java.util.List;
import java.util.Map;

/**
 * Static helpers that forward to SqlUtils. Table naming, escaping and queries therefore
 * match what SQLService uses.
 */
public class SQLUtil {


  public static List<String> getTablesWithPrefix(String prefix,
    IDatabaseService dbservice) {

    return SqlUtils.findTablesWithPrefix(prefix, dbservice);
  }


  /**
   * The string and long overloads use different SqlUtils suffix methods, so pass the id type the
   * table was created with.
   */
  public static String tableNameAndIDToString(String tablename,
      String spaceid) {

    return SqlUtils.appendStringSuffix(tablename, spaceid);
  }

  public static String tableNameAndIDToString(String tablename,
      long spaceid) {

    return SqlUtils.appendLongSuffix(tablename, spaceid);
  }

  public static String sqlEscape(String rs) {

    return SqlUtils.escapeSql(rs);
  }

  /**
   * Rows come back as column-to-value maps, exactly as SqlUtils.runQuery returns them.
   */
  public static List<Map<String,String>> sqlQuery(String sql,
    IDatabaseService dbService) {

    return SqlUtils.runQuery(sql, dbService);
  }

  public static void printTable(String tblName, IDatabaseService dbService) {

    SqlUtils.printTable(tblName, dbService);
  }
}
