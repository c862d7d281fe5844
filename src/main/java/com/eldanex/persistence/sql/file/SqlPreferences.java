/*
 * Stores named string settings in one preferences table keyed by name. The constructor creates the
 * table and throws IllegalStateException if that fails. setPreference deletes on a null value and
 * otherwise tries an insert, falling back to an update when the insert throws. It also refuses to
 * overwrite an already-set device id unless the name carries the _FORCE suffix. getPreference goes
 * through SqlUtils.runQuery and returns the caller's default when no row is found.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.List;
import java.util.Map;

public final class SqlPreferences implements ISQL 
{
	private IDatabaseService database;
	private ISQLService sqlService;
	
	public SqlPreferences(IDatabaseService np)
	{
		database=np;
		
		try
		{
			// The name is the primary key, so each name holds at most one value.
			String sql=create+" "+table+" if not exists "+TABLE_PREFERENCES+" ("+
		               IPreferences.NAME+" "+varchar+"(100) NOT NULL"+
					   ", "+IPreferences.VALUE+" "+longtext+" NOT NULL"+
					   ", primary key("+IPreferences.NAME+"))";
			
			database.sqlExecute(sql);
		}
		catch (Exception e) { throw new IllegalStateException("Unable to create table "+TABLE_PREFERENCES,e); }
	}
	
	/**
	 * Same statement as the constructor, but errors are ignored instead of thrown.
	 */
	private void createTable()
	{
		try
		{
			String sql=create+" "+table+" if not exists "+TABLE_PREFERENCES+" ("+
				       IPreferences.NAME+" "+varchar+"(100) NOT NULL"+
					   ", "+IPreferences.VALUE+" "+longtext+" NOT NULL"+
					   ", primary key("+IPreferences.NAME+"))";
			
			database.sqlExecute(sql);
		}
		catch (Exception e) {}
	}
	
	// Set preference to null to remove an existing preference.
	public final void setPreference(String name,String value) throws Exception
	{
		boolean deviceIdChangeRequest=name.equalsIgnoreCase(IUser.DEVICEID) && !name.endsWith("_FORCE");
		
		if(deviceIdChangeRequest)
		{
			// Read without getPreference, so a failed read stops the change instead of passing for
			// an unset id.
			List<Map<String,String>> rows=database.sqlQuery(select+" * "+from+" "+TABLE_PREFERENCES+" "+where+" "+IPreferences.NAME+"= '"+IUser.DEVICEID+"'");
			String deviceId=rows.isEmpty() ? "" : rows.get(0).get(IPreferences.VALUE);
			
			// A null value never equals the stored id, so deleting an already-set device id is
			// also refused without _FORCE; an empty or missing stored id lets the first value
			// through.
			if(deviceId!=null && !deviceId.isEmpty() && !deviceId.equalsIgnoreCase(value))
				return; // Device id is already set; changing it requires the _FORCE suffix.
		}
				
		// replace removes every occurrence of _FORCE, so THEME_FORCE is stored as THEME.
		if(name.endsWith("_FORCE"))
			name=name.replace("_FORCE","");
		
		// Quotes are doubled so that name and value stay inside the SQL string literals.
		String sqlName=name.replace("'","''");
		
		if(value==null)
		{
			String sql="delete from "+TABLE_PREFERENCES+" where "+IPreferences.NAME+"='"+sqlName+"'";
			database.sqlExecute(sql);
		}
		else 
		{	
			String sqlValue=value.replace("'","''");
			
			// A new name inserts; an existing name is rejected by the primary key and the catch
			// issues an update, so setting theme twice inserts and then updates.
			try
			{
				String sql="insert into "+TABLE_PREFERENCES+
						   "("+IPreferences.NAME+","+IPreferences.VALUE+")"+
						   " values('"+
						   sqlName+"','"+sqlValue+"')";
				
				database.sqlExecute(sql);
			}
			catch (Exception e)
			{ 
				String sql="update "+TABLE_PREFERENCES+
							" set "+IPreferences.VALUE+
							" = '"+sqlValue+"'"+
							" where "+IPreferences.NAME+
							" = '"+sqlName+"'";
				
				 database.sqlExecute(sql);
			}
		}
	}
	
	public final String getPreference(String name,String def)
	{
		try
		{
			String sql=select+" * "+from+" "+TABLE_PREFERENCES+" "+where+" "+IPreferences.NAME+"= '"+name.replace("'","''")+"'";
        
			@SuppressWarnings("unchecked")
			List<Map<String,String>> list=(List<Map<String,String>>)SqlUtils.runQuery(sql,database);
			
			// No row, or any failure including a null name, yields def; a present row holding a
			// null value returns null, not def.
			if(list.isEmpty())
			    return def;
				
			Map<String,String> map=(Map<String,String>)list.get(0);        
        
			return map.get(IPreferences.VALUE);
		}
		catch (Exception e)
		{
			return def;
		}
	}
	
	public final IPagedResult getPreferences()
	{
		StringBuilder sql=new StringBuilder();
		
		sql.append(select).append("  * "); 		
		sql.append(from).append(" "+TABLE_PREFERENCES);
		
		return new PagedResult(database,sql.toString(),100L);
	}
	
	public final void clearPreferences()
	{
		try
		{
			// Removes every preference, including the device id, without the _FORCE guard; errors
			// are printed, not thrown.
			database.sqlExecute(delete+from+TABLE_PREFERENCES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
