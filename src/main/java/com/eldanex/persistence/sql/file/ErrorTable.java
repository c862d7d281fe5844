/*
 * Keeps a table of error records, each tied to a space, an optional file and a route from one user
 * and device to another, with a code and details. The constructor prepares the schema, insertError
 * writes one row per key, and the query, search and delete methods read or remove rows; every
 * statement is built as SQL text and run through the database service passed in. Values are
 * escaped through SqlUtils, and column names supplied by callers are accepted only when
 * isErrorColumn recognises them.
 */
package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.UUID;

public final class ErrorTable implements ISQL {
	private IDatabaseService database;
	private ISQLService sqlService;
	//===============================================================
	private void resetErrorTable(){
		String qry;
		try{ qry = ""+ drop + " " + table + " ERRORTABLE"; database.sqlExecute(qry); }catch(Exception e){}
		//
		try{ qry = 
				create + " " + table + " if not exists " + TABLE_ERRORS + 
				" (UID "+varchar+"(40) NOT NULL, "
					+ IFile.CREATED+ " "			+ bigint +" NOT NULL, "
					+ ISpace.SPACEID+ " "			+ varchar + "(40) NOT NULL, "
					+ IFile.FILEID+ " "				+ varchar + "(40) NOT NULL, "
					+ IUser.FROMUSERID +  " "		+ varchar + "(75) NOT NULL, "
					+ IUser.FROMDEVICEID +  " "		+ varchar + "(40) NOT NULL, "
					+ IUser.TOUSERID +  " "			+ varchar + "(75), "
					+ IUser.TODEVICEID +  " "		+ varchar + "(40), "
					+"CODE"+ varchar + ", "
					+" DETAILS"+ varchar + ", "
				+  " primary key(UID))"; database.sqlExecute(qry); } catch(Exception e){ e.printStackTrace();}
	}//resetErrorTable
	//==========================================================
	public ErrorTable (IDatabaseService database){
		// Schema setup drops a table named ERRORTABLE and then creates TABLE_ERRORS only if it is
		// absent, so existing error rows survive a restart; a failing drop is ignored, while a
		// failing create is only printed.
		this.database = database;
		//=========================
		String qry;
		//
		try{ qry = ""+ drop + " " + table + " ERRORTABLE"; database.sqlExecute(qry); }catch(Exception e){}
		//
		try{ qry = 
				create + " " + table + " if not exists " + TABLE_ERRORS + 
				" (UID "+varchar+"(40) NOT NULL, "
					+ IFile.CREATED+ " "			+ bigint +" NOT NULL, "
					+ ISpace.SPACEID+ " "			+ varchar + "(40) NOT NULL, "
					+ IFile.FILEID+ " "				+ varchar + "(40) NOT NULL, "
					+ IUser.FROMUSERID +  " "		+ varchar + "(75) NOT NULL, "
					+ IUser.FROMDEVICEID +  " "		+ varchar + "(40) NOT NULL, "
					+ IUser.TOUSERID +  " "			+ varchar + "(75), "
					+ IUser.TODEVICEID +  " "		+ varchar + "(40), "
					+"CODE"+ varchar + ", "
					+" DETAILS"+ varchar + ", "
				+  " primary key(UID))"; database.sqlExecute(qry); } catch(Exception e){ e.printStackTrace();}
		//
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"1 on "+TABLE_ERRORS+"(UID)"; database.sqlExecute(qry); }catch(Exception e){}
		// Each index is created in its own try, so one that fails does not stop the rest.
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"2 on "+TABLE_ERRORS+"("+IFile.FILEID+")"; database.sqlExecute(qry); }catch(Exception e){}
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"3 on "+TABLE_ERRORS+"(CREATED)"; database.sqlExecute(qry); }catch(Exception e){}
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"4 on "+TABLE_ERRORS+"("+ISpace.SPACEID+")"; database.sqlExecute(qry); }catch(Exception e){}
	}
	
	//===================================================================================================
	private void createIndexes(){
		String qry;
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"1 on "+TABLE_ERRORS+"(UID)"; database.sqlExecute(qry); }catch(Exception e){}
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"2 on "+TABLE_ERRORS+"("+IFile.FILEID+")"; database.sqlExecute(qry); }catch(Exception e){}
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"3 on "+TABLE_ERRORS+"(CREATED)"; database.sqlExecute(qry); }catch(Exception e){}
		try{ qry = create + " " + index + " if not exists index_"+TABLE_ERRORS+"4 on "+TABLE_ERRORS+"("+ISpace.SPACEID+")"; database.sqlExecute(qry); }catch(Exception e){}
	}

	

	
	
	/**
	 * Passes null through unchanged; string concatenation or StringBuilder then writes it as the
	 * text null, so a null value ends up stored or compared as 'null'.
	 */
	private static String sqlText(final String value){
		return value == null ? null : SqlUtils.escapeSql(value);
	}

	private static boolean isErrorColumn(final String column){
		if (column == null) return false;
		// Column names accepted from callers; the argument is trimmed and compared without case,
		// so " fileid " matches IFile.FILEID, while null or any other name returns false. Listed
		// constants that are null are skipped.
		final String[] columns = {"UID", IFile.CREATED, IUser.CREATED, ISpace.SPACEID, IFile.FILEID,
				IUser.FROMUSERID, IUser.FROMDEVICEID, IUser.TOUSERID, IUser.TODEVICEID, "CODE", "DETAILS"};
		final String name = column.trim();
		for (String c : columns)
			if (c != null && c.trim().equalsIgnoreCase(name)) return true;
		return false;
	}

	// Name-based UUID built from the fields that identify one error entry.
	private static String generateUid(String spaceId, String fileId, String from, String to, String code){
		StringBuilder builder = new StringBuilder();
		builder.append(spaceId);
		if (fileId != null && !fileId.isEmpty())
			builder.append(fileId);
		builder.append(from);
		builder.append(to);
		builder.append(code);
		return UUID.nameUUIDFromBytes(builder.toString().getBytes()).toString();
	}
	
	//===================================================================================================
	public final void insertError(final String spaceId, final String fileId, final String from, final String fromDeviceId, 
			final String to, final String toDeviceId, final String code, final String details, final long created) throws Exception{
		
		String _fileId = fileId;
		// The row key is built from space, file (only when non-empty), sending device, receiving
		// device and code, joined without separators, and hashed into a name-based UUID; user ids
		// and details are not part of it. For example spaceId "S1", empty fileId, devices "D1" and
		// "D2" and code "E7" give the name "S1D1D2E7", which always yields the same UID.
		StringBuilder builder = new StringBuilder();
		builder.append(spaceId);
		if (_fileId != null && !_fileId.isEmpty())
			builder.append(_fileId);
		builder.append(fromDeviceId);
		builder.append(toDeviceId);
		builder.append(code);
        final String uid = UUID.nameUUIDFromBytes(builder.toString().getBytes()).toString();
        
        // FILEID is NOT NULL, so an entry without a file stores its own UID there instead.
        if (_fileId == null || _fileId.isEmpty())
        	_fileId = uid;
        // replace an earlier entry with the same key
        deleteByColumn("UID", uid);
		// Since the UID depends only on the key fields, the delete just before this removes any
		// row with the same key and the insert then writes the new created time and details; a
		// failing insert throws to the caller, while a failing delete is ignored.
		builder = new StringBuilder();
		builder.append("insert into ").append(TABLE_ERRORS);
		builder.append("(UID,")
			.append(IFile.CREATED).append(",")
			.append(ISpace.SPACEID).append(",")
			.append(IFile.FILEID).append(",")
			.append(IUser.FROMUSERID).append(",")
			.append(IUser.FROMDEVICEID).append(",")
			.append(IUser.TOUSERID).append(",")
			.append(IUser.TODEVICEID).append(",")
			.append("CODE,")
			.append("DETAILS)");
		builder.append("  VALUES ");
		// created is written as an unquoted number, every other value as a quoted string literal.
		builder.append("('").append(uid).append("',")
			.append(created).append(",")
			
			.append("'").append(sqlText(spaceId)).append("',")
			.append("'").append(sqlText(_fileId)).append("',")
			
			.append("'").append(sqlText(from)).append("',")
			.append("'").append(SqlUtils.escapeSql(fromDeviceId)).append("',")
			
			.append("'").append(sqlText(to)).append("',")
			.append("'").append(SqlUtils.escapeSql(toDeviceId)).append("',")
			.append("'").append(sqlText(code)).append("',")
			.append("'").append(SqlUtils.escapeSql(details)).append("'")
			.append(")");
		String qry = builder.toString();
		database.sqlExecute(qry);
	}
	//===================================================================================================
	public final IPagedResult queryErrors(final String creatFrom, final boolean ascending) throws Exception{
		// creatFrom names the column to sort by, not a time: null leaves the rows unordered, a
		// listed column adds order by with asc or desc, and any other value throws
		// IllegalArgumentException before a query is made.
		String qry = select + " * " + from + TABLE_ERRORS;
		StringBuilder builder = new StringBuilder();
		builder.append(qry);
		if (creatFrom != null){
			if (!isErrorColumn(creatFrom))
				throw new IllegalArgumentException(creatFrom);
			builder.append(orderby).append(creatFrom).append(ascending?" asc ":" desc ");
		}
		qry = builder.toString();
		IPagedResult result = new PagedResult(database,qry,200L);
		return result;
	}//query
	//===================================================================================================
	public final IPagedResult searchErrors(final String field, final String value) throws Exception{
		if (!isErrorColumn(field))
			throw new IllegalArgumentException(field);
		// Matches rows whose field contains value anywhere, as SQL LIKE '%value%'; the field must
		// pass isErrorColumn or IllegalArgumentException is thrown.
		String qry = select + " * " + from + TABLE_ERRORS + " " + where + field + " LIKE '%"+sqlText(value)+"%'";
		IPagedResult result = new PagedResult(database,qry,200L);
		return result;
	}
	//===================================================================================================
	public final void deleteAll(){
		String qry; 
		// Clears every error row; a failure is printed, not thrown.
		try{ qry = delete + from + TABLE_ERRORS; database.sqlExecute(qry);}catch(Exception e){e.printStackTrace();}
	}
	//===================================================================================================
	public final void deleteByColumn(final String column, final String value){
		String qry; 
		try{
			// An unrecognised column makes this a silent no-op, and database errors are swallowed,
			// so callers such as insertError cannot tell whether anything was deleted.
			if (!isErrorColumn(column)) return;
			qry = delete + from + TABLE_ERRORS + where + column + "='" +sqlText(value)+ "'"; database.sqlExecute(qry);}catch(Exception e){}
	}
	
	//===================================================================================================
	private void deleteBySpaceAndFile(final String spaceId, final String fileId){
		String qry; 
		try{ 
			qry = delete + from + TABLE_ERRORS + where +
					ISpace.SPACEID + "='" +sqlText(spaceId)+ "'"+ 
							and+
					IFile.FILEID+"='"+ sqlText(fileId) +"'";
			database.sqlExecute(qry);
		}catch(Exception e){}
	}
	
	//===================================================================================================
	//===================================================================================================
	public final void deleteByRoute(final String spaceId, final String fileId, final String from, final String to){
		String qry; 
		try{ 
			// The parameter from shadows the inherited keyword, so the keyword is reached as
			// ISQL.from here; from and to are compared against the device id columns, not the user
			// id columns. A row is deleted only when all four values match, and failures are
			// swallowed.
			qry = delete + ISQL.from + TABLE_ERRORS + where +
					ISpace.SPACEID + "='" +sqlText(spaceId)+ "'"+ 
							and+
					IFile.FILEID+"='"+ sqlText(fileId) +"'"+ 
							and+
					IUser.FROMDEVICEID+"='"+ sqlText(from) +"'"+ 
							and+
					IUser.TODEVICEID+"='"+ sqlText(to) +"'";
			database.sqlExecute(qry);
		}catch(Exception e){}
	}
	
	
	//===================================================================================================
	public final IPagedResult queryByCreatedRange(final long createdFrom, final long createdTo) throws Exception{
		// The range is open at the start and closed at the end: createdFrom 100 and createdTo 200
		// return rows with created 101 to 200, so consecutive ranges such as (0,100] and (100,200]
		// never return the same row twice.
		String qry = select + " * " + from + TABLE_ERRORS + " " + where + IUser.CREATED + ">" + Long.toString(createdFrom) 
				+ and + IUser.CREATED + "<=" + Long.toString(createdTo);
		IPagedResult result = new PagedResult(database,qry,200L);
		return result;
	}//query
}
