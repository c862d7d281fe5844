/*
 * Runs the database service on a per-user H2 file database, reached through a JDBC connection
 * pool. init must run first: it builds the URL and data source, sizes the pool from a stored
 * preference and sets the cache. Each query and update method then borrows a pooled connection and
 * closes it when done, which hands it back to the pool. close disposes the pool, shuts the
 * database down and clears the flags so that init can open it again.
 */
package com.eldanex.providers.h2;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.persistence.sql.service.ISQL;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.util.Profiler;

public class H2Provider implements IDatabaseService
{

	/**
	 * H2 URL settings added after the database path: page store instead of MVStore, MVCC, no trace
	 * output, reconnect on a dropped connection, AES file encryption, and closing the database
	 * when the JVM exits.
	 */
	private String db_options = ";MV_STORE=FALSE;MVCC=TRUE;TRACE_LEVEL_SYSTEM_OUT=0;TRACE_LEVEL_FILE=0;AUTO_RECONNECT=TRUE;CIPHER=AES;DB_CLOSE_ON_EXIT=TRUE";
	JdbcDataSource ds;
	
	/**
	 * Starts true. close() clears it so that sqlExecute and sqlQuery refuse new work; init sets it again.
	 */
	private AtomicBoolean databaseOpen = new AtomicBoolean(true);
	/**
	 * Passed to SET CACHE_SIZE, which H2 reads in kilobytes, so 128 * 1024 asks for a 128 MB
	 * cache.
	 */
	int SQL_CACHE = 128 * 1024;
	JdbcConnectionPool poolMgr;
	
	private File dbFile;
	public H2Provider()
	{
		
	}
	public H2Provider(String dbFile)
	{
		this.dbfilename=dbFile;
	}
	String dbfilename = "eldanex5";
	private boolean isInited = false;
	int maxdbconnections = 10;
	
	private int profilerPrintAfterSQLCount = 10;
	private AtomicInteger profilerPrintAfterSQLCurrentCount = new AtomicInteger(0);
	
	Profiler profiler;
	@Override
	public synchronized void init(String userid, String password) throws Exception
	{
		// Runs once until close(). Later calls return at once, even with another userid. The
		// flag is set only once init has completed, so a failed init can be retried.
		if (isInited)
			return;
		databaseOpen.set(true);
		// The database lives in a folder named after the userid under the system directory, for
		// example <system dir>/<userid>/eldanex5 followed by the option string.
		String DB_URL = "jdbc:h2:file://" + new File(DownloadService.getSystemDirectory(), userid) + "/" + dbfilename + db_options;
		// With MV_STORE=FALSE, H2 writes a page-store file ending in .h2.db; getSize reads the
		// length of this path.
		dbFile = new File(DownloadService.getSystemDirectory(), userid + "/" + dbfilename + ".h2.db");
		Class.forName("org.h2.Driver");
		
		try
		{
			// A missing or non-numeric preference keeps the current value, 10 by default. The
			// finally block then writes that value back and saves, so a stored "abc" becomes "10".
			maxdbconnections = Integer.parseInt(EldanexProperties.getProperty(IPreferences.MAXDBCONNECTIONS));
		} catch (Exception e)
		{
		
		}
		finally
		{
			EldanexProperties.setProperty(IPreferences.MAXDBCONNECTIONS, Integer.toString(maxdbconnections));
			EldanexProperties.save();
		}
		ds = new JdbcDataSource();
		ds.setURL(DB_URL);
		ds.setUser(userid);
		// With CIPHER in the URL, H2 expects the file password and the user password in one
		// string, separated by a space.
		ds.setPassword(IEnc.DB_P1+" "+IEnc.DB_P2);
		

		poolMgr = JdbcConnectionPool.create(ds);
		poolMgr.setMaxConnections(maxdbconnections);
		// Runs after the pool exists because setCacheSize goes through sqlExecute, which borrows a
		// pooled connection; failures there are ignored.
		setCacheSize();
		isInited = true;
	}
	
	
	
	@Override
	public Connection getConnection() throws Exception
	{
		
		// Before init, poolMgr is null and this call throws; callers must close the returned
		// connection to give it back to the pool.
		return poolMgr.getConnection();
	}
	
	private void setCacheSize()
	{
		try
		{
			sqlExecute("SET CACHE_SIZE " + SQL_CACHE);
		} catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void close()
	{
		// Cleared before the pool closes, so concurrent callers fail fast instead of taking
		// connections. A later init opens the database again, for the user it names.
		databaseOpen.set(false);
		isInited = false;
		
		try
		{
			// Errors from disposing are ignored, including a pool that was never built, so the
			// shutdown below is still attempted.
			poolMgr.dispose();
		} catch (Throwable e)
		{
			
		}
		try
		{
			// Takes a direct connection from the data source rather than the disposed pool, and
			// sends H2's SHUTDOWN command to close the database files.
			ds.getConnection().createStatement().execute("SHUTDOWN");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public int sqlRecordCount(String sqlStr)
	{
		@SuppressWarnings("unused")
		long st = System.currentTimeMillis();
		
		Connection conn = null;
		Statement stmt = null;
		int count = 0;
		try
		{
			conn = getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlStr);
			// If the query returns no row, getInt fails and the catch leaves count at 0; any other
			// error also gives 0.
			rs.next();
			count = rs.getInt(1);
			
		} catch (Exception e)
		{
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
		}
		return count;
		
	}
	
	@Override
	public long getSize()
	{
		long size = 0;
		try
		{
			// Before init, dbFile is null and the catch returns 0; a missing file also gives 0
			// through File.length.
			size = dbFile.length();
		} catch (Exception e)
		{
		}
		return size;
	}
	
	int queryCount = 0;
	int executeCount = 0;
	
	
	@Override
	public void sqlExecute(String sql) throws Exception
	{
		if (!databaseOpen.get())
		{
			throw new Exception("database is closed");
		}
		long st = System.currentTimeMillis();
		queryCount++;
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = getConnection();
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (Throwable e)
		{
			// Any failure, including a failed connection, is rethrown with the SQL text in its
			// message; the finally block still closes the statement and the connection.
			throw new Exception("Bad SQL: " + sql, e);
		}
		
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
			
			long tt = System.currentTimeMillis() - st;
		}
	}
	
	/**
	 * Runs every statement as one JDBC batch on one connection. It skips the databaseOpen check,
	 * and errors are rethrown to the caller.
	 */
	@Override
	public void sqlExecute(List<String> sql) throws Exception
	{
		Statement stmt = null;
		Connection conn = null;

		try
		{
			conn = getConnection();
			stmt = conn.createStatement();
			for (String query : sql)
			{
				stmt.addBatch(query);
			}
			stmt.executeBatch();
			
		} catch (Throwable e)
		{
			throw new Exception("Bad SQL batch", e);
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
			
		}
	}
	
	@Override
	public List<java.util.Map<String, String>> sqlQuery(String sql) throws Exception
	{
		if (!databaseOpen.get())
		{
			throw new Exception("database is closed");
		}
		
		boolean analyze = false;
		long st = System.currentTimeMillis();
		queryCount++;
		
		StringBuilder sb = new StringBuilder();
		
		Statement stmt = null;
		// Taken outside the try, so a failure to get a connection reaches the caller unwrapped.
		Connection conn = getConnection();
		List<java.util.Map<String, String>> results = new LinkedList<java.util.Map<String, String>>();
		
		try
		{
			
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int columncount = meta.getColumnCount();
			Map<String, String> row;
			while (rs.next())
			{
				try
				{
					row = new LinkedHashMap<String, String>();
					results.add(row);
					for (int i = 1; i <= columncount; i++)
					{
						// A column that cannot be read is left out of this row, and the query goes
						// on with the next column.
						try
						{
							String name = meta.getColumnName(i);
							row.put(name, rs.getString(name));
						} catch (Exception e)
						{
						}
					}
				} catch (Exception e)
				{
				}
			}
			
		} catch (Throwable e)
		{
			// a missing table is not treated as an error
			String msg = e.getMessage();
			// H2 reports a missing table as, for example, Table "X" not found, and that case
			// returns the rows collected so far. Column "Y" not found, or a null message, is
			// rethrown.
			if (msg == null || !msg.contains(" not found") || msg.startsWith("Column "))
			{
				sb.append("ERR:").append(e.getMessage());
				sb.append(", ").append(sql).append("\n");
				// Errors other than a missing table are rethrown wrapped. A missing table returns
				// the rows collected so far, usually none.
				throw new Exception(e);
			}
			else
			{
				
				analyze = false;
			}
		}
		
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
			
			// When analyze is set, queries slower than 5000 ms are noted. Where-clause queries
			// outside the members, preferences and options tables are also explained, and a plan
			// containing tableScan is logged with a ten-frame call trace.
			if (analyze)
			{
				long tt = System.currentTimeMillis() - st;
				if (tt > 5000)
				{
					sb.append("LONG.QUERY.tt:");
					sb.append(System.currentTimeMillis() - st);
					sb.append(", ").append(sql);
				}
				try
				{
					if ((!sql.contains("members") && !sql.contains("preferences") && !sql.contains("options")) && sql.contains(ISQL.where))
					{
						String r = sqlQuery1("explain " +
								sql).toString();
						if (r.contains("tableScan"))
						{
							sb.append("\n").append(sql);
							sb.append("\n").append(LogService.getCallTrace(10));
							sb.append("\n").append("TABLESCAN: ");
							sb.append(r);
						}
					}
				} catch (Exception e)
				{
				}
				if (sb.length() > 0)
				{
					LogService.log(sb.toString(), Level.WARNING);
				}
			}
			
		}
		
		return results;
	}
	
	@Override
	public void sqlDeleteDuplicateRows(String table, String column, String wherecol, String whereval, String orderby, boolean asc) throws Exception
	{

		Connection conn = null;
		Statement stmt = null;
		try
		{
			 conn = getConnection();
			
			stmt = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			
			// Self-join on the given column, limited to rows with TYPE=8 and sorted by orderby;
			// table, column and orderby go into the SQL text as given, so they must be valid
			// identifiers.
			String sql = "SELECT t1.* FROM " + table + " AS t1 INNER JOIN " +
					table + " AS t2 ON t1." + column + "=t2." + column + " where t1.TYPE=8 order by t1." + orderby + " " +
					(asc ? "asc" : "desc");
			ResultSet rs = stmt.executeQuery(sql);
			Collection<String> firstRecords = new HashSet<String>();
			while (rs.next())
			{
				if (!firstRecords.contains(rs.getString(column)))
				{
					firstRecords.add(rs.getString(column));
				}
				
			}
			conn.commit();
			
		} catch (Throwable e)
		{
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
			
		}
		
	}
	
	int k = 0;
	
	/**
	 * Unlike sqlQuery, it skips the open check and swallows every error, returning the rows
	 * collected so far; sqlQuery uses it to fetch explain plans.
	 */
	public List<java.util.Map<String, String>> sqlQuery1(String sql) throws Exception
	{
		@SuppressWarnings("unused")
		long st = System.currentTimeMillis();
		k++;
		List<java.util.Map<String, String>> results = new LinkedList<java.util.Map<String, String>>();
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int columncount = meta.getColumnCount();
			Map<String, String> row;
			while (rs.next())
			{
				row = new LinkedHashMap<String, String>();
				results.add(row);
				for (int i = 1; i <= columncount; i++)
				{
					String name = meta.getColumnName(i);
					row.put(name, rs.getString(name));
				}
			}
			
		} catch (Throwable e)
		{
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
		}
		return results;
		
	}
	@Override
	public String getDatabaseProfilerData() {
		
		return "Profiler is off";
	}
	
}
