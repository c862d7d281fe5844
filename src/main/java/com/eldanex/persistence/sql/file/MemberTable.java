/*
 * Records which user and device belong to which space, one row per space, user and device, with
 * "default" standing in for an unknown device. The constructor creates the table and brings an
 * existing one into that shape; addMember and the remove methods edit single rows or whole spaces,
 * the list methods and memberExists read them, and setDefaultDevice with migrateDefaultMembers
 * moves a user's default rows onto a real device. All SQL is built as text with escaped values,
 * and most methods swallow failures, so callers see no error when a statement does not run.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MemberTable implements ISQL {
	private IDatabaseService database;
	private ISQLService sqlService;
	//=====================================================================================
	public MemberTable(IDatabaseService database){
		// The primary key spans user, device and space, so the same user may appear in one space
		// once per device, and inserting an existing triple fails.
		this.database = database;
		String qry;
		try
		{
			// If the table already exists this statement does nothing, and the next step adds the
			// device column when an existing table lacks it; that step catches Throwable, so an
			// engine that rejects "add if not exists" leaves the table as it is.
			qry = create + " " + table + " if not exists " + TABLE_MEMBERS + " ("+ISpace.SPACEID+" "+varchar+"(40) NOT NULL, " +
					IUser.USERID+" "+varchar+"(75) NOT NULL, " +IUser.DEVICEID+" "+varchar+"(40) NOT NULL, " 
					+"primary key("+IUser.USERID+", "+IUser.DEVICEID +", "+ISpace.SPACEID+"))";
			database.sqlExecute(qry);}
		catch(Exception e){	}
		
		//
		try{ qry = alter + "  " + table + " " + TABLE_MEMBERS	+ " add if not exists " + IUser.DEVICEID +
				" " +varchar+	"(40)"; database.sqlExecute(qry);}catch(Throwable e){}
		
		// drop rows with empty key columns, then make those columns NOT NULL
		try{ 
			// Rows with a null or empty key value are deleted before the column is altered, since
			// altering to NOT NULL would fail while such rows remain.
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +ISpace.SPACEID+ " is NULL or "+ISpace.SPACEID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +ISpace.SPACEID+ " " +varchar+ "(40) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
		// Each column gets its own try, so a failed delete or alter on one column does not skip
		// the other two.
		try{ 
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +IUser.USERID+ " is NULL or "+IUser.USERID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +IUser.USERID+ " " +varchar+ "(75) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
		try{ 
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +IUser.DEVICEID+ " is NULL or "+IUser.DEVICEID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +IUser.DEVICEID+ " " +varchar+ "(40) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
	}
	
	//=====================================================================================
	private static String sqlText(final String value){
		return value == null ? null : SqlUtils.escapeSql(value);
	}
	//=====================================================================================
	private void createMembersTable(){
		String qry;
		try{ qry = create + " " + table + " if not exists " + TABLE_MEMBERS + " ("+ISpace.SPACEID+" "+varchar+"(40) NOT NULL, " +
				IUser.USERID+" "+varchar+"(75) NOT NULL, " +IUser.DEVICEID+" "+varchar+"(40) NOT NULL, " 
				+"primary key("+IUser.USERID+", "+IUser.DEVICEID +", "+ISpace.SPACEID+"))";
		database.sqlExecute(qry);}
		catch(Exception e){	}
	}
	//=====================================================================================
	private void addDeviceColumn(){
		String qry;
		try{ qry = alter + "  " + table + " " + TABLE_MEMBERS	+ " add if not exists " + IUser.DEVICEID +
				" " +varchar+	"(40)"; database.sqlExecute(qry);}catch(Throwable e){}
	}
	//=====================================================================================
	private void repairMemberColumns(){
		String qry;
		// drop rows with empty key columns, then make those columns NOT NULL
		try{ 
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +ISpace.SPACEID+ " is NULL or "+ISpace.SPACEID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +ISpace.SPACEID+ " " +varchar+ "(40) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
		try{ 
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +IUser.USERID+ " is NULL or "+IUser.USERID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +IUser.USERID+ " " +varchar+ "(75) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
		try{ 
			qry = delete + " " + from + " " + TABLE_MEMBERS + " where " +IUser.DEVICEID+ " is NULL or "+IUser.DEVICEID+"=''"; 
			database.sqlExecute(qry);
			qry = alter+ " " + table + " " + TABLE_MEMBERS + " "+alter+" column " +IUser.DEVICEID+ " " +varchar+ "(40) NOT NULL"; 
			database.sqlExecute(qry);
		}catch(Exception e){}
	}
	//=====================================================================================
	public final void addMember(final String spaceId, final String userId, String deviceId){
		// A null device is stored as "default", the placeholder that listDefaultMembers,
		// migrateDefaultMembers and setDefaultDevice look for; removeMember maps null the same way
		// so it finds the row created here.
		if (deviceId == null)
			deviceId = "default";
		StringBuilder builder = new StringBuilder();
		builder.append("insert into ").append(TABLE_MEMBERS);
		builder.append(" (")
			.append(ISpace.SPACEID).append(",")
			.append(IUser.USERID).append(",")
			.append(IUser.DEVICEID).append(")");
		builder.append("  VALUES ");
		builder.append("('")
			.append(sqlText(spaceId)).append("','")
			.append(SqlUtils.escapeSql(userId)).append("','")
			.append(SqlUtils.escapeSql(deviceId)).append("')");
		
		String qry = builder.toString();
		// A duplicate member violates the primary key and the failure is ignored, so adding an
		// existing member leaves the table unchanged.
		try{database.sqlExecute(qry);}catch(Exception e){
		}
	}
	//=====================================================================================
	public final void removeSpaceMembers(final String spaceId){
		// Removes every user and device row of the space; failures are ignored.
		String qry =delete + " " + from + " " + TABLE_MEMBERS + " "+where + " " +ISpace.SPACEID+"='" +sqlText(spaceId)+ "'"; 
		try{database.sqlExecute(qry);}catch(Exception e){
		}
	}
	//=====================================================================================
	public final void removeMember(final String spaceId, final String userId, String deviceId){
		if (deviceId == null)
			deviceId = "default";
		final String _userId = SqlUtils.escapeSql(userId);
		String qry =delete + " " + from + " " + TABLE_MEMBERS + " "+where + " " +ISpace.SPACEID+"='" +sqlText(spaceId)+ "' and "
					+ IUser.USERID+"='" +_userId+ "' and "
					+ IUser.DEVICEID+ "='" + sqlText(deviceId) +"'";
		try{database.sqlExecute(qry);}catch(Exception e){
		}
	}
	//=====================================================================================
	public final List<Map<String, String>> listMembersBySpace(final String spaceId){
		
		// The query is written with a $SPACEID placeholder that is then replaced by the escaped
		// id; a null spaceId becomes the text null through String.valueOf.
		final String qry = (ISQL.select + " * " + ISQL.from + " "+TABLE_MEMBERS + " "+
				ISQL.where + " " + ISpace.SPACEID+"= '$"+ISpace.SPACEID + "'").replace(("$"+ISpace.SPACEID), String.valueOf(sqlText(spaceId)));
		List<Map<String, String>> list = SqlUtils.runQuery(qry,database);
		// An empty result is swapped for a new empty list; a non-empty list from runQuery is
		// returned as is.
		if ( !list.isEmpty()) return list;
		return new ArrayList<Map<String, String>>(0);
	}
	
	//=====================================================================================
	public final List<Map<String, String>> listMembersByUser(final String userId){
		final String _userId = SqlUtils.escapeSql(userId);
		final String qry = ISQL.select + " * " + ISQL.from + " "+TABLE_MEMBERS + " "+
				ISQL.where + " " + IUser.USERID+"= '"+_userId+"'";
		List<Map<String, String>> list = SqlUtils.runQuery(qry,database);
		if ( !list.isEmpty()) return list;
		return new ArrayList<Map<String, String>>(0);
	}
	//=====================================================================================
	private List<Map<String, String>> findMember(final String userId, final String deviceId){
		final String _userId = SqlUtils.escapeSql(userId);
		final String qry = ISQL.select + " * " + ISQL.from + " "+TABLE_MEMBERS + " "+
				ISQL.where + " " + IUser.USERID+"= '"+_userId+"'" + ISQL.and + IUser.DEVICEID+"= '"+sqlText(deviceId)+"'";
		List<Map<String, String>> list = SqlUtils.runQuery(qry,database);
		if ( !list.isEmpty()) return list;
		return new ArrayList<Map<String, String>>(0);
	}
	//=====================================================================================
	public final List<Map<String, String>> listDefaultMembers(final String userId){
		// Lists the user's rows still on the "default" device, one per space; any failure yields
		// an empty list rather than an exception.
		try{
			final String _userId = SqlUtils.escapeSql(userId);
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append(TABLE_MEMBERS).append(" where ");
			builder.append(IUser.USERID).append("='").append(_userId).append("' and ");
			builder.append(IUser.DEVICEID).append("='default'");
			return database.sqlQuery(builder.toString());
		}catch(Exception e){}
		return new ArrayList<>(0);
	}

	

	//=====================================================================================
	public final void migrateDefaultMembers(final String userId, final String deviceId){
		// Moves each of the user's default rows to deviceId by deleting it and inserting a new row
		// for the same space.
		try{
			final String _userId = SqlUtils.escapeSql(userId);
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append(TABLE_MEMBERS).append(" where ");
			builder.append(IUser.USERID).append("='").append(_userId).append("' and ");
			builder.append(IUser.DEVICEID).append("='default'");
			List<Map<String,String>> list = database.sqlQuery(builder.toString());
			for(Map<String,String> item: list){
				// Deletion runs first: if the user already has deviceId in that space, the insert
				// below fails silently and only the existing row remains, leaving one row per
				// space instead of two. A null deviceId would make addMember write "default"
				// again.
				removeMember(item.get(ISpace.SPACEID), item.get(IUser.USERID),"default");
				addMember(item.get(ISpace.SPACEID), userId, deviceId);
			}
		}catch(Exception e){}
	}
	//=====================================================================================
	private void assignDeviceToMembers(final String userId, final String deviceId){
		try{
			final String _userId = SqlUtils.escapeSql(userId);
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append(TABLE_MEMBERS).append(" where ");
			builder.append(IUser.USERID).append("='").append(_userId).append("' and ");
			builder.append(IUser.DEVICEID).append("='default'");
			List<Map<String,String>> list = database.sqlQuery(builder.toString());
			for(Map<String,String> item: list){
				try{
					String qry = ISQL.update + " "+TABLE_MEMBERS+
						" set " + IUser.DEVICEID+ "='"+sqlText(deviceId)+"' "+
						ISQL.where + " "+
						IUser.USERID + "='"+_userId+"' and "+
						ISpace.SPACEID+"='"+sqlText(item.get(ISpace.SPACEID))+"'";
					database.sqlExecute(qry);
				}catch(Exception e){
					// the update failed, so drop the row instead
					try{
						String qry = ISQL.delete + " " + from + " "+TABLE_MEMBERS+" "+
							ISQL.where + " "+
							IUser.USERID + "='"+_userId+"' and "+
							ISpace.SPACEID+"='"+sqlText(item.get(ISpace.SPACEID))+"'";
						database.sqlExecute(qry);
					}catch(Exception ee){}
				}
				
			}
		}catch(Exception e){}
	}
	

	//=====================================================================================
	public void setDefaultDevice(final String userId, final String toDeviceId){
		try{
			// The userId is escaped once for the direct update; the fallback path receives the raw
			// id and escapes it itself.
			final String _userId = SqlUtils.escapeSql(userId);
			
			// One statement moves all of the user's default rows to toDeviceId. Where the user
			// already has toDeviceId in one of those spaces it fails as a whole, and each default
			// row is then swapped for toDeviceId space by space.
			String qry = ISQL.update + " "+TABLE_MEMBERS+
				" set " + IUser.DEVICEID+ "='"+sqlText(toDeviceId)+"' "+
				ISQL.where + " "+
				IUser.USERID + "='"+_userId+"' and "+
				IUser.DEVICEID+"='default'";
			try{
				database.sqlExecute(qry);
			}catch(Exception e){
				// Example: user U has default rows in spaces S1 and S2 and already has device D in
				// S2. The update would turn (U, default, S2) into a duplicate of (U, D, S2), so it
				// fails; the fallback then deletes both default rows, inserts (U, D, S1), and its
				// insert for S2 fails silently, leaving exactly one D row in each space.
				migrateDefaultMembers(userId, toDeviceId);
			}
		}catch(Exception e){}
	}
	
	//=====================================================================================
	public final boolean memberExists(final String spaceId, final String userId, final String deviceId){
		// Checks for at least one matching row; a null deviceId drops the device condition, so any
		// device of the user in the space counts, and a failing query returns false.
		try{
			StringBuilder builder = new StringBuilder();
			builder.append(select).append(" * ").append(from).append(" ").append(TABLE_MEMBERS).append(" ").append(where).append(" ");
			builder.append(ISpace.SPACEID).append("='").append(sqlText(spaceId)).append("' ");
			builder.append(and).append(" ").append(IUser.USERID).append("='").append(sqlText(userId)).append("'");
			if (deviceId != null)
				builder.append(" ").append(and).append(" ").append(IUser.DEVICEID).append("='").append(sqlText(deviceId)).append("'");
			List<Map<String, String>> list = SqlUtils.runQuery(builder.toString(),database);
			if (!list.isEmpty())return true;
			return false;
		}catch(Exception e){}
		return false;
	}

			
}
