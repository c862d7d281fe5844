/*
 * Keeps space membership in one table per space, named by the members base name plus the space id,
 * with one row per space, user and device triple. Statements are built as SQL text by
 * concatenation, with values passed through SqlUtils.escapeSql, and sent through the database
 * service. Exceptions are caught and dropped, so callers get no error signal. A null device is
 * stored as "default", and the replace methods later swap that placeholder row for a real device.
 * The all-spaces methods take the space list from the spaces service and repeat the per-space
 * operation for each entry.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.SpaceService;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SpaceMemberStore implements ISQL
{
	private IDatabaseService database;
	private ISQLService sqlService;
	
	/**
	 * Only stores the two services.
	 */
	private SpaceMemberStore(ISQLService s,IDatabaseService np)
	{
		database=np;
		sqlService=s;
	}
	
	// Create the members table for the given space
	private void createMembersTable(String topicName)
	{	
		try
	    {
			// The table name is the base name, "_" and the space id with each hyphen turned into
			// an underscore; for example, space id a-b gives the suffix _a_b.
			String table=SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName);
			
			// The composite primary key lets one user appear with several devices in a space, but
			// rejects a repeated space, user and device triple.
			String sql=create+" "+ISQL.table+" if not exists "+table+" ("+
			   	   	   ISpace.SPACEID+" "+varchar+"(40) NOT NULL"+
			   	   	   ", "+IUser.USERID+" "+varchar+"(75) NOT NULL"+ 
			   	   	   ", "+IUser.DEVICEID+" "+varchar+"(40) NOT NULL"+
			   	   	   ", primary key("+IUser.USERID+", "+IUser.DEVICEID+", "+ISpace.SPACEID+"))";
			
	    	database.sqlExecute(sql);
	    }
	    catch (Exception e) {}
	}
	
	// Add a member to the members table of the given space.
	private void addMember(String topicName,String usr,String device)
	{
		// A null device is stored as the literal "default", the placeholder that
		// replaceDeviceInSpace and replaceDeviceForAllSpaces later look for.
		if(device==null)
			device="default";
	      
		StringBuilder sql=new StringBuilder();
		
	    sql.append("insert into ");
	    sql.append(SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName));
	    sql.append(" (").append(ISpace.SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(")");
	    sql.append("  VALUES ");
	    // The space id is also written into the row even though the table is per space; all three
	    // values pass through escapeSql, so O'Neil becomes O''Neil.
	    sql.append("('").append(SqlUtils.escapeSql(topicName)).append("','").append(SqlUtils.escapeSql(usr)).append("','").append(SqlUtils.escapeSql(device)).append("')");
	    
	    // The catch drops any exception, so a rejected insert, such as a repeated triple, leaves
	    // the table as it was and reports nothing.
	    try
	    {
	    	database.sqlExecute(sql.toString());
	    }
	    catch (Exception e) {}
	}
	
	// Remove all members of the given space.
	private void removeSpaceMembers(String topicName)
	{
		String tableName=SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName);
		
		// Filtering on SPACEID clears every user and device row that addMember wrote for this
		// space.
		String sql=delete+" "+from+" "+tableName+" "+where+" "+ISpace.SPACEID+"='"+SqlUtils.escapeSql(topicName)+"'";
	  
		try
		{
			database.sqlExecute(sql);
		}
		catch (Exception e) {}
	}
	
	// Remove a member's device entry from the given space.
	private void removeMember(String topicName,String usr,String device)
	{
		// Null maps to "default" as in addMember, so a member added without a device is removed
		// the same way.
		if(device==null)
			device="default";
	  
		usr=SqlUtils.escapeSql(usr);
		
		String tableName=SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName);
		
		String sql=delete+" "+from+" "+tableName+" "+where+" "+ISpace.SPACEID+"='"+SqlUtils.escapeSql(topicName)+"' and "+IUser.USERID+"='"+usr+"' and "+IUser.DEVICEID+"='"+SqlUtils.escapeSql(device)+"'";
	  
		try
		{
			database.sqlExecute(sql);
		}
		catch (Exception e) {}
	}
	
	// Remove a user from all spaces, check all the existing spaces and delete the user from it.
	private void removeMemberFromAllSpaces(String username,String device)
	{
		List<Map<String,String>> spaces=sqlService.getSpacesService().getSpaces(SpaceService.getAllSpaceTypes(),ISpace.CREATED,true);
		
		for(Map<String,String> topic:spaces)
	    {
			// A failure for one space is caught inside the loop, so the remaining spaces are still
			// processed.
			try
			{
				String topicName=topic.get(ISpace.SPACEID);
				removeMember(topicName,username,device);
			}
			catch (Exception e) {}
		}
	}
	
	// Get the list of members of a space
	private List<Map<String,String>> getSpaceMembers(String topicName)
	{
		String sql=select+" * "+from+" "+SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName)+" "+where+" "+ISpace.SPACEID+"= '$"+ISpace.SPACEID+"'";
			   	
		// The "$"+SPACEID placeholder is replaced by the escaped space id after the string is
		// built.
		sql=sql.replace("$"+ISpace.SPACEID,SqlUtils.escapeSql(topicName));
		
		@SuppressWarnings("unchecked")
		List<Map<String,String>> list=(List<Map<String,String>>)SqlUtils.runQuery(sql,database);
		
		// runQuery already yields an empty list on failure, so a missing table gives an empty
		// result; the empty case returns a fresh list.
		if(list.isEmpty())
		   return new ArrayList<Map<String,String>>(0);
			
		return list;
	}
	
	// Replace the "default" device of the user with the given device in all spaces.
	private void replaceDeviceForAllSpaces(String usrname,String device)
	{
		List<Map<String,String>> spaces=sqlService.getSpacesService().getSpaces(SpaceService.getAllSpaceTypes(),ISpace.CREATED,true);
		
		
		for(Map<String,String> topic:spaces)
	    {
			try
			{
				String topicName=topic.get(ISpace.SPACEID);
				
				String createdAt=device;
				String username=usrname;
				String topicname=topicName;
				
				try
				{
					String param_usr=SqlUtils.escapeSql(username);
					String table=SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicname);
					
					// There is no space filter because the table itself belongs to one space; the
					// query finds the user's rows whose device is still "default".
					String sql="select * from "+table+" where "+IUser.USERID+"='"+param_usr+"' and "+IUser.DEVICEID+"='default'";
					
					List<Map<String,String>> result=database.sqlQuery(sql);
					
					for(Map<String,String> r:result)
					{
						// The placeholder row is deleted before the real-device row is added; for
						// example, user ann in space s1 with device d7 turns (s1, ann, default)
						// into (s1, ann, d7).
						removeMember(r.get(ISpace.SPACEID),r.get(IUser.USERID),"default");
						addMember(r.get(ISpace.SPACEID),username,createdAt);
					}
				}
				catch (Exception e) 
				{
					
				}
			}
			catch (Exception e) {}
	    }	
	}
	
	// Replace device in a space to given device from "default".
	private void replaceDeviceInSpace(String topic,String usr,String device)
	{
		try
	    {
			String username=usr;
			
			try
			{
				String param_usr=SqlUtils.escapeSql(username);
				String table=SqlUtils.appendStringSuffix(TABLE_MEMBERS,topic);
				
				// Same swap as replaceDeviceForAllSpaces, limited to this one space's table.
				String sql="select * from "+table+" where "+IUser.USERID+"='"+param_usr+"' and "+IUser.DEVICEID+"='default'";
				
				List<Map<String,String>> result=database.sqlQuery(sql);
				
				for(Map<String,String> r:result)
				{
					removeMember(r.get(ISpace.SPACEID),r.get(IUser.USERID),"default");
					addMember(r.get(ISpace.SPACEID),username,device);
				}
			}
			catch (Exception e) 
			{
				
			}	
		}
		catch (Exception e) {}
	}
	
	// Check if the given user has joined the given space; returns true if so, else false
	private boolean isMember(String topicName,String usr,String device)
	{
		try
		{
			StringBuilder sql=new StringBuilder();
			
			sql.append(select).append(" * ");
			sql.append(from).append(" ").append(SqlUtils.appendStringSuffix(TABLE_MEMBERS,topicName));
			sql.append(" ").append(where).append(" ").append(IUser.USERID).append("='").append(SqlUtils.escapeSql(usr)).append("'");
			
			// With a null device, any device row for the user counts, so the check becomes per
			// user rather than per device.
			if(device!=null)
				sql.append(" ").append(and).append(" ").append(IUser.DEVICEID).append("='").append(SqlUtils.escapeSql(device)).append("'");
			
			
			// Any query failure, such as a missing table, reaches this point as an empty list and
			// returns false.
			if(SqlUtils.runQuery(sql.toString(),database).isEmpty())
			   return false;
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
