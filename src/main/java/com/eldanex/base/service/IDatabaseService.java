package com.eldanex.base.service;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * A SQL database (providers/h2/H2Provider).
 */
public interface IDatabaseService
{
	public void init(String userid, String password) throws Exception;

	public Connection getConnection() throws Exception;

	public void close();

	public int sqlRecordCount(String sqlStr);

	public long getSize();

	public void sqlExecute(String sql) throws Exception;

	public void sqlExecute(List<String> sql) throws Exception;

	public List<Map<String, String>> sqlQuery(String sql) throws Exception;

	public void sqlDeleteDuplicateRows(String table, String column, String wherecol, String whereval, String orderby, boolean asc) throws Exception;

	public String getDatabaseProfilerData();
}
