/*
 * Static helpers shared by the SQL stores. They double quotes for string literals and run queries
 * so that failures come back as empty lists. They also turn JDBC result sets into lists of
 * column-name maps, list tables by name prefix and form per-id table names by suffixing. Callers
 * pair escapeSql with hand-built SQL text and use runQuery where a failed query should read as no
 * rows.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.LogService;
import com.eldanex.persistence.sql.service.ISQL;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SqlUtils
{
	public static String escapeSql(String text)
	{
		try
		{
		   StringBuilder buffer=new StringBuilder();
		   
		   // Null, empty or quote-free text is appended unchanged; StringBuilder appends a null as
		   // the string "null".
		   if(text==null || text.length()<=0 || text.indexOf('\'')==-1)
		   {
			  buffer.append(text);
		   }
		   else
		   {
			  int l=text.length();
			  
			  for(int i=0;i<l;i++)
			  {
				 char c=text.charAt(i);
				 
				 // Each single quote is doubled, so it's becomes it''s, which SQL reads back as
				 // one quote inside a literal.
				 if(c=='\'')
					buffer.append('\'');
				 
				 buffer.append(c);
		     }
		  }
		  
		  return buffer.toString();
	   }
	   catch (Exception e)
	   {
		  return text;
	   }
	}
	
	public static List<Map<String,String>> runQuery(String sql,IDatabaseService np)
	{
	   System.currentTimeMillis();
	   
	   try
	   {
	       return np.sqlQuery(sql);
	   }
	   catch (Exception e)
	   {
		   // Any exception becomes an empty list, so callers cannot tell a failed query from one
		   // that matched nothing.
		   return new ArrayList<Map<String,String>>(0);
	   }
	}
	
	public static void printTable(String table,IDatabaseService np)
	{
	   String sql=ISQL.select+" * "+ISQL.from+" "+table;
	   List<Map<String,String>> rows=runQuery(sql,np);
	   StringBuilder sb=new StringBuilder();
	   int i=0;

	   for(Map<String,String> m:rows)
	   {
		   // Rows are numbered from 1 and written with the map's toString, one per line, then
		   // logged at WARNING.
		   sb.append((++i)).append(m).append("\n");
       }
	   
	   LogService.log("[>>>>>>>>>PRINTING ISQL.table:"+table+", np:"+np+"\n"+sb+"\n<<<<<<<<<<]",Level.WARNING);
   }
	
	// List all tables in the database
	private static List<Map<String,String>> listTables(IDatabaseService np) throws Exception
	{
	   return np.sqlQuery("SHOW TABLES");
	}
	
	private static void noOpThrows() throws Exception { }
	private static void noOpVoid() { }
	private static void noOpMarker() { }
	
	private static List<Map<String,String>> toRowMaps(ResultSet result) 
	{
	    List<Map<String,String>> rows=new LinkedList<Map<String,String>>();
	    
	    try
	    {
	       ResultSetMetaData meta=result.getMetaData();
	       int column_count=meta.getColumnCount();
	       
	       while (result.next() )
	       {
	          try
	          {
	             Map<String,String> map=new LinkedHashMap<String,String>();
	             // The map is added before it is filled, so a column read that throws leaves a
	             // partial row; LinkedHashMap keeps result-set column order, and JDBC indexes
	             // start at 1.
	             rows.add(map);
	             
	             for(int c=1;c<=column_count;c++)
	             {
	                String name=meta.getColumnName(c);
	                map.put(name,result.getString(name));
	             }
	          }
	          catch (Exception e) {}
	       }
	    }
	    catch (Exception e) {}
	    
	    return rows;
	}
	
	// Convert a long id to a String, replacing the minus sign with an underscore
	private static String toTableSuffix(long id)
	{
	    // For example, -42 becomes _42.
	    return Long.toString(id).replace("-","_");
	}
	
	private static String joinTableNames(String p_prefix,IDatabaseService np)
	{
	    StringBuilder buffer=new StringBuilder();
	    List<String> tableNames=findTablesWithPrefix(p_prefix,np);
	    Iterator<String> list=tableNames.iterator();
	    
	    while(list.hasNext())
	    {
	       buffer.append(list.next());
	       
	       // The comma goes only between names, so one table gives no comma and no tables give an
	       // empty string.
	       if(list.hasNext())
	    	   buffer.append(",");
	    }
	    
	    return buffer.toString();
	}
	
	// Find all tables whose name starts with the given prefix, ignoring case
	public static List<String> findTablesWithPrefix(String p_prefix,IDatabaseService np)
	{
	    List<String> tableNames=new LinkedList<String>();
	    
	    try
	    {
	       List<Map<String,String>> tables=np.sqlQuery("SHOW TABLES");
	       
	       for(Map<String,String> table:tables)
	       {
	          // Each SHOW TABLES row is read under the key TABLE_NAME and matched by lowercase
	          // prefix; on an exception, the names collected so far are returned.
	          String tablename=table.get("TABLE_NAME");
	          if(tablename.toLowerCase().startsWith(p_prefix.toLowerCase()))
	        	  tableNames.add(tablename);
	       }
	    }
	    catch (Exception e) {}
	    
	    return tableNames;
	}
	
	public static String appendLongSuffix(String p_tablename,long id)
	{
		// The minus becomes an underscore, so table t with -5 gives t__5, while 5 gives t_5.
		if(id<0)
		   return p_tablename+"_"+Long.toString(id).replace("-","_");
		
		return p_tablename+"_"+id;
	}
	
	public static String appendStringSuffix(String p_tablename,String id)
	{
		// The "-" pattern matches only a literal hyphen, so s-1 gives p_s_1; a null id throws
		// NullPointerException.
		return p_tablename+"_"+id.replaceAll("-","_");
	}
}
