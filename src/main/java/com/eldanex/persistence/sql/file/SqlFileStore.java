package com.eldanex.persistence.sql.file;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p> Class that handles the storage of files (pending to send and received)
 */
public final class SqlFileStore  
implements IFile, ISQL{

	IDatabaseService database;
	private ISQLService sqlService;

	public SqlFileStore(ISQLService sqlService, IDatabaseService database) {
		this.database=database;
		this.sqlService=sqlService;
		try{
			this.database.sqlExecute(create+" "+table+" if not exists "+ TABLE_FILESDELETED
					+" ("+ ISpace.SPACEID+" " +varchar+"(40), "+IFile.FILEID+ " " +varchar+"(40), " +
					""+ IUser.DEVICEID + " " + varchar+"(40), " +
					IFile.CREATED+ " " +bigint+", primary key("+ISpace.SPACEID+", "+IFile.FILEID+", "+ IUser.DEVICEID + "))");
		}catch (Exception e) {
		}
	}

	/**
	 * Ensures the probably created tables of the space.
	 * @param spaceID The space ID
	 * @param force Whether to create the tables again even if they were marked as created
	 */
	public final void ensureSpaceTables(String spaceID, boolean force) {
		if(force)
			PreferencesService.setPref("sft-"+spaceID, Boolean.FALSE.toString());

		if(!PreferencesService.getBooleanPref("sft-"+spaceID, false)){
			boolean created=true;
			String sql;
			try{
				sql=create+" "+table+" if not exists "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+" ("+IFile.FILEID+" "+varchar+
						"(40) NOT NULL, "+IFile.FILENAME+" "+longtext+" NOT NULL, "+IFile.SIZE+" "+bigint+" NOT NULL, "+IFile.URI +" "+longtext+
						" NOT NULL, "+ISpace.OWNER+" "+varchar+"(75) NOT NULL, "+IFile.STATUS+" "+tinyint+" NOT NULL, "+IFile.CREATED+" "+bigint+", "+IFile.MODIFIED+" "+bigint+
						", "+IFile.URIID+" "+varchar+
						"(40), "+ ISpace.SPACEID+" "+varchar+"(40), "+IFile.PARENTURIID+" "+varchar+"(40)"+
						", primary key("+IFile.FILEID+"))";

				database.sqlExecute(sql);
			}catch (Exception e) {
				created=false;
			}
			try{
				sql=create+" "+table+" if not exists "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)+ " ("+IFile.FOLDERID+" "+
						varchar+"(40), "+IFile.URI+" "+longtext+", "+IFile.COUNT+" "+bigint+", "+IFile.SIZE+" "+bigint+", "+
						IFile.MODIFIED+" "+bigint+", "+IFile.STATUS+" "+tinyint+", "+IFile.PARENTURIID+" "+varchar+"(40))";
				database.sqlExecute(sql);
			}catch (Exception e) {
				created=false;
			}
			if(created)
				PreferencesService.setPref("sft-"+spaceID, Boolean.TRUE.toString());
			try{XferLogTable logTables = new XferLogTable(this.sqlService, this.database);logTables.ensureTables(spaceID, true);}catch (Exception e) {
			}

			try{
				database.sqlExecute(create+" "+index+" if not exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"1" +
						" on "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"("+IFile.URIID+")");
			}catch (Exception e) {
			}

			try{
				database.sqlExecute(create+" "+index+" if not exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)+"1" +
						" on "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)+"("+IFile.FOLDERID+")");
			}catch (Exception e) {
			}

		}

		//update

		String khash=spaceID;
		if(!PreferencesService.getBooleanPref("sft-updt1-"+khash, false)){
			PreferencesService.setPref("sft-updt1-"+khash, Boolean.TRUE.toString());
			try{this.database.sqlExecute(alter+"  "+table+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+" add "+IFile.PARENTURIID+" "+varchar+"(40)");}catch (Throwable e) {
			}
			try{this.database.sqlExecute(alter+"  "+table+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+" add "+IFile.PARENTURIID+" "+varchar+"(40)");}catch (Throwable e) {
			}
			try{
				this.database.sqlExecute(create+" "+index+" if not exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+"2" +
						" on "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+"("+IFile.PARENTURIID+")");
			}catch (Exception e) {
			}
		}

		//delete any old index
		khash=spaceID;
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+"2");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+"3");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+"4");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+"5");
		}catch (Exception e) {
		}
		//add MODIFIED column
		khash=spaceID;
		try {
			this.database.sqlExecute(alter+"  "+ISQL.table+" " +SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+" add "+IFile.MODIFIED+" "+ISQL.bigint);
		}catch(Throwable e) {}

	}

	private void addParentUriColumn(String spaceID) {
		String khash=spaceID;
		if(!PreferencesService.getBooleanPref("sft-updt1-"+khash, false)){
			PreferencesService.setPref("sft-updt1-"+khash, Boolean.TRUE.toString());
			try{
				this.database.sqlExecute(alter+"  "+ISQL.table+" " +SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+" add "+IFile.PARENTURIID+" "+varchar+"(40)");
			}catch (Throwable e) {
			}
			try{
				this.database.sqlExecute(alter+"  "+ISQL.table+" " +SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, khash)+" add "+IFile.PARENTURIID+" "+varchar+"(40)");
			}catch (Throwable e) {
			}
			try{
				this.database.sqlExecute(create+" "+index+" if not exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+"2" +
						" on "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, khash)+"("+IFile.PARENTURIID+")");
			}catch (Exception e) {
			}
		}
	}

	private void dropLegacyIndexes(String spaceID) {
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"2");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"3");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"4");
		}catch (Exception e) {
		}
		try{
			this.database.sqlExecute(drop+" "+index+" if exists index_"+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+"5");
		}catch (Exception e) {
		}
	}

	private void addModifiedColumn(String spaceID) {
		//add MODIFIED column
		try {
			this.database.sqlExecute(alter+"  "+ISQL.table+" " +SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+" add "+IFile.MODIFIED+" "+ISQL.bigint);
		}catch(Throwable e) {}
	}


	/**
	 * Drops the tables of a specified space.
	 * @param spaceID The space ID
	 */
	public void markForDelete(String spaceID){

		PreferencesService.setPref("sft-"+spaceID, Boolean.FALSE.toString());

		String sql;

		try{
			sql=drop+" "+table+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID);
			database.sqlExecute(sql);
		}catch (Exception e) {
		}
		try{
			sql=drop+" "+table+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID);
			database.sqlExecute(sql);
		}catch (Exception e) {
		}
	}

	/**   
	 * Inserts a new file into the store
	 * @param spaceID Space id
	 * @param fileID File id
	 * @param fileName File name
	 * @param fileSize Size of the file
	 * @param fileURI Path (URI) in the local file system
	 * @param createDate The date that the file was created
	 * @param modifDate The date that the file was modified, also used as creation date when that is 0
	 * @param ownerID The owner id
	 * @param status The status of the file
	 * @return boolean True is the file was inserted in the store or false otherwise
	 */
	public final boolean insertFile(String spaceID, 
			String fileID, 
			String fileName, 
			long fileSize, 
			String fileURI, 
			long createDate, 
			long modifDate,
			String ownerID,
			byte status)
	{
		if(createDate==0){
			createDate=modifDate;
		}

		//ensure the files table
		ensureSpaceTables(spaceID, false);

		String parentUri="";
		try{
			if(fileURI!=null)
				parentUri=UUID.nameUUIDFromBytes(new File(fileURI).getParentFile().getAbsolutePath().getBytes()).toString();
		}catch (Exception e) {
		}

		StringBuilder S=new StringBuilder();

		try{
			S.append(insert+" into ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID));
			S.append(" ("+IFile.FILEID+","+IFile.FILENAME+","+IFile.SIZE+","+
					IFile.URI+","+IFile.OWNER+","+IFile.STATUS+","+IFile.CREATED+","+IFile.MODIFIED+","+IFile.URIID+","+ ISpace.SPACEID+","+
					IFile.PARENTURIID+")");
			S.append("  VALUES ('").append(SqlUtils.escapeSql(fileID)).append("','")
			.append(SqlUtils.escapeSql(fileName)).append("',").
			append(fileSize).append(",'").
			append(SqlUtils.escapeSql(fileURI)).append("','").
			append(SqlUtils.escapeSql(ownerID)).append("',").
			append(status).append(",").
			append(createDate)
			.append(",").append(modifDate)
			.append(",'").append(fileURI==null ? "" : UUID.nameUUIDFromBytes(fileURI.getBytes()).toString())
			.append("','").append(SqlUtils.escapeSql(spaceID)).append("','")
			.append(parentUri)
			.append("')");
			database.sqlExecute(S.toString());

			//delete the xferlogs
			if(status==FILE_STATUS_PENDING_SEND)
				this.sqlService.getXferLogService().deleteXferLogs(spaceID, fileID);
			return true;
		} 
		catch (Exception e){
			return false;
		}
	}	

	/** 
	 * Updates a file field in the store
	 * @param spaceID Space id
	 * @param fileID File id
	 * @param fileField File attribute
	 * @param value New value for the attribute
	 */
	public final void updateFileField(String spaceID, String fileID, String fileField, String value){
		try {
			String sql = update + " " + SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+ " set " + fileField + "='"
					+SqlUtils.escapeSql(value) + "' " + where + " " + IFile.FILEID + " = '" + SqlUtils.escapeSql(fileID) + "'";
			database.sqlExecute(sql);
		} catch (Exception e) {			
		}
	}

	/** 
	 * Updates the status of a file
	 * @param spaceID Space id
	 * @param fileID File id
	 * @param newStatus New status
	 */
	public final void updateFileStatus(String spaceID, String fileID, String fileURI, long size, long modified, byte newStatus){
		try{
			String sql;
			if(newStatus==FILE_STATUS_SENT){
				sql=update+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+ " set "+
						IFile.STATUS+"="+ Byte.toString(newStatus)+","+
						IFile.SIZE+"="+size+","+
						IFile.MODIFIED+"="+modified+" "+
						where+IFile.FILEID+" = '"+SqlUtils.escapeSql(fileID)+"'" ;
				database.sqlExecute(sql);
			}
			else if(newStatus==FILE_STATUS_RECEIVED){
				sql=update+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+ " set "+
						IFile.STATUS+"="+ Byte.toString(newStatus)+","+
						IFile.URI+" ='"+
						SqlUtils.escapeSql(fileURI)+
						"',"+IFile.SIZE+"="+size+
						","+IFile.MODIFIED+"="+modified+
						","+IFile.URIID+"='"+
						UUID.nameUUIDFromBytes(fileURI.getBytes()).toString()+"' "+
						where+IFile.FILEID+" = '"+SqlUtils.escapeSql(fileID)+"'" ;
				database.sqlExecute(sql);
			}
		}catch (Exception e) {
		}
	}

	/** 
	 * Deletes a file in the filestore
	 * @param spaceID Space id
	 * @param fileID File id
	 */
	public final void deleteFile(String spaceID, String fileID){
		try{
			String sql=delete +" "+from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+
					" "+where+IFile.FILEID+"='$"+(IFile.FILEID)+"'";
			database.sqlExecute(sql.replace("$"+IFile.FILEID,SqlUtils.escapeSql(fileID)));
		}catch (Exception e) {
		}
	}

	/** 
	 * Delete all files from the filestore
	 * @param spaceID Space id
	 */
	public final void deleteAllFiles(String spaceID){
		try{
			String sql=delete +" "+from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID);
			database.sqlExecute(sql);
		}catch (Exception e) {
		}
	}

	/**
	 * Lists all the files of a space.
	 * @param spaceID The ID of the space. 
	 * @param fetchSize The number of the registers per page to return
	 * @param orderBy The field name that will be used to order the records
	 * @param ascending whether to order the records in ascending fashion
	 * @return A IPagedResult object instance that contains the fetchSize of registers per page.
	 */
	public final IPagedResult listFilesPaged(String spaceID, long fetchSize, String orderBy, boolean ascending){

		StringBuilder S=new StringBuilder();
		S.append(select).append(" * ")
		.append(from).append(SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID));
		if(orderBy!=null && !orderBy.isEmpty())
		{
			S.append(orderby).append(orderBy);
			if(ascending)
				S.append(" asc ");
			else
				S.append(" desc ");
		}
		return new PagedResult(this.database, S.toString(), fetchSize);

	}
	
	public final List<Map<String, String>> listFilesOrdered(String spaceID, String orderBy, boolean ascending){

		StringBuilder S=new StringBuilder();
		S.append(select).append(" * ")
		.append(from).append(SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID));
		if(orderBy!=null && !orderBy.isEmpty())
		{
			S.append(orderby).append(orderBy);
			if(ascending)
				S.append(" asc ");
			else
				S.append(" desc ");
		}
		String SSQL = S.toString();

		return SqlUtils.runQuery(SSQL, this.database);

	}
	
	public final IPagedResult pagedFilesByParentUri(String spaceID,
			String targetUri, int pageSize) {
		StringBuilder S=new StringBuilder();
		S.append(select).append(" * ")
		.append(from).append(SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID))
		.append(where).append(IFile.PARENTURIID).append("='").append(SqlUtils.escapeSql(targetUri)).append("'")
		.append(orderby).append(IFile.CREATED).append(" desc ");
		return new PagedResult(this.database, S.toString(), pageSize);
	}

	public final int countFiles(String spaceID){
		int count=0; 
		try{
			String sql=select+" count(*) "+from+" "+
					SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID);
			count=database.sqlRecordCount(sql);
		}catch(Exception e){

		}
		return count;
	}

	/**
	 * Lists all the files of the space tree.
	 * @param spaceID The ID of the space. 
	 * @param fetchSize The number of the registers per page to return
	 * @param ascending whether to order the records by creation date in ascending fashion
	 * @return A IPagedResult object instance that contains the fetchSize of registers per page.
	 */
	public final IPagedResult listFilesInSpaceTree(String spaceID, long fetchSize, boolean ascending){
		StringBuilder S=new StringBuilder();
		S.append(select+" * ")
		.append(from+" ")
		.append(SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+ " ")
		.append(where+" ").append(ISpace.SPACEID+" IN ("+select+" "+ISpace.SPACEID+" ").append(from+" ").append(TABLE_SPACES+" ")
		.append(where+" ").append(ISpace.PARENTSPACEID+"='").append(SqlUtils.escapeSql(spaceID)).append("')").append(" order by "+IFile.CREATED).append(ascending ? " asc": " desc");
		return new PagedResult(this.database, S.toString(), fetchSize);
	}

	/**
	 * Finds a file of the space tree by its uri
	 * @param spaceID The ID of the space. 
	 * @param uri The uri to search for
	 * @return The first matching record, or an empty map if none is found
	 */
	public final Map<String, String> findFileByUri(String spaceID, String uri){

		String sql=select+" * "+from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+" "+
				where+" "+IFile.URI+"='"+SqlUtils.escapeSql(uri)+"' "+and+" "+ISpace.SPACEID+" IN ("+select+" "+ISpace.SPACEID+" "+from+
				" "+TABLE_SPACES+" "+where+" "+ISpace.PARENTSPACEID+"='"+SqlUtils.escapeSql(spaceID)+"')";
		try{
			List<Map<String, String>> records=SqlUtils.runQuery(sql, this.database) ;
			if(records.isEmpty()){
				return new HashMap<String, String>(0);
			}
			else
				return records.get(0);
		}catch(Exception e){
			return new HashMap<String, String>(0);
		}
	}

	/**
	 * Finds files with a specified value for a specified field on a column.
	 * @param spaceID The ID of the space. 
	 * @param field The field (column) to search
	 * @param value The value of the field to search for
	 * @return The first matching record, or an empty map if none is found
	 */
	public final Map<String, String> findFileByColumn(String spaceID, String field, String value){
		
		String sql=select+" * "+from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+" "+
				where+field+"='"+SqlUtils.escapeSql(value)+"'";
		try{
			List<Map<String, String>> records=SqlUtils.runQuery(sql, this.database) ;
			if(records.isEmpty()){
				return new HashMap<String, String>(0);
			}
			else
				return records.get(0);
		}catch(Exception e){
			return new HashMap<String, String>(0);
		}
	}

	/**
	 * Inserts a record to the deleted files table
	 * @param spaceID The space id
	 * @param fileID The file id
	 * @param deviceID The id of the device for which the deletion need be send.
	 * @param timestamp The time that the file has been deleted
	 */
	public final void insertDeletedFile(String spaceID, String fileID, String deviceID, long timestamp){

		StringBuilder S=new StringBuilder();

		S.append(insert+" into ").append(TABLE_FILESDELETED);
		S.append(" ("+ ISpace.SPACEID+","+IFile.FILEID+"," + IUser.DEVICEID + "," +
				IFile.CREATED+")");

		S.append("  VALUES ");

		S.append("('").append(SqlUtils.escapeSql(spaceID)).append("','")
		.append(SqlUtils.escapeSql(fileID)).append("','")
		.append(SqlUtils.escapeSql(deviceID)).append("',")
		.append(timestamp)
		.append(")");
		try {
			database.sqlExecute(S.toString());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Deletes all the files that have been deleted in a space for all devices.
	 * @param spaceID The space to delete from
	 */
	public final void deleteDeletedFilesInSpace(String spaceID){

		StringBuilder S=new StringBuilder();
		S.append(delete+" ").append(from+" ").append(TABLE_FILESDELETED+" ").append(where+" ").append(ISpace.SPACEID+"='").append(SqlUtils.escapeSql(spaceID)).append("'");
		try{database.sqlExecute(S.toString());
		}catch (Exception e) {
		}

	}

	/**
	 * Deletes a record to the deleted files table
	 * @param spaceID The space id
	 * @param fileID The file id
	 * @param deviceID The id of the device for which the deletion was required to be send.
	 */
	public final void deleteDeletedFile(String spaceID, String fileID, String deviceID){

		StringBuilder S=new StringBuilder();
		S.append(delete+" ").append(from+" ").append(TABLE_FILESDELETED+" ").append(where+" ").append(ISpace.SPACEID+"='").append(SqlUtils.escapeSql(spaceID)).append("' ").append(and+" ").append(IFile.FILEID+"='")
		.append(SqlUtils.escapeSql(fileID))
		.append("'  ")
		.append(and+"  ").append(IUser.DEVICEID+"='").append(SqlUtils.escapeSql(deviceID)).append("'");
		try {
			database.sqlExecute(S.toString());
		}
		catch (Exception e) {
		}

	}

	public final IPagedResult findFileByUserDevice(String deviceID, int pageCount) {
		StringBuilder S=new StringBuilder();
		S.append(select).append(" *  ")
		.append(from+" ").append(TABLE_FILESDELETED+" ").append(where+" ")
		.append(IUser.DEVICEID+"='").append(SqlUtils.escapeSql(deviceID)).append("'");

		return new PagedResult(this.database, S.toString(), pageCount);
	}

	/**
	 * Lists all the registers of the deleted files table for a space.
	 * @param spaceID The space id 
	 * @param fetchSize The number of the registers per page to return
	 */
	public final IPagedResult pagedDeletedFilesBySpace(String spaceID, int fetchSize){
		StringBuilder S=new StringBuilder();

		S.append(select).append(" *  ")
		.append(from+" ").append(TABLE_FILESDELETED+" ")
		.append(where+" ").append(ISpace.SPACEID+"='").append(SqlUtils.escapeSql(spaceID)).append("'");

		return new PagedResult(this.database, S.toString(), fetchSize);
	}

	/**
	 * Finds a deleted file
	 */
	public final Map<String, String> findDeletedFile(String spaceID, String fileID){
		StringBuilder S=new StringBuilder();
		S.append(select+" * ").append(from).append(TABLE_FILESDELETED)
		.append(where).append(ISpace.SPACEID+"='").append(SqlUtils.escapeSql(spaceID)).append("'").append(and).append(IFile.FILEID+"='").append(SqlUtils.escapeSql(fileID)).append("'");
		try{
			List<Map<String, String>> results=SqlUtils.runQuery(S.toString(), this.database);
			return results.get(0);
		}
		catch (Exception e) {
			return new HashMap<String, String>(0);
		}
	}


	/*
	 * SYNC FOLDERS METHODS
	 */

	/**   
	 * Inserts a new sync folder into the store
	 * @param spaceID Space id
	 * @param folderID Folder id
	 * @param folderURI Path (URI) in the local file system
	 * @param foldersCount The count of the folder
	 * @param size Size of the folder
	 * @param createDate The date stored as modification date of the folder
	 * @param status The status of the folder
	 */
	public final void insertSyncFolder(String spaceID, 
			String folderID, 
			String folderURI, 
			long foldersCount, 
			long size, 
			long createDate, 
			byte status)
	{
		//ensure the files table
		ensureSpaceTables(spaceID, false);

		String parentUri="";
		try{
			if(folderURI!=null)
				parentUri=UUID.nameUUIDFromBytes(new File(folderURI).getParentFile().getAbsolutePath().getBytes()).toString();
		}catch (Exception e) {
		}

		//INSERT INTO SYNCFOLDERS     
		StringBuilder S=new StringBuilder();

		try{
			S.append(insert+" into ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID));
			S.append(" ("+IFile.FOLDERID+","+IFile.URI+","+IFile.COUNT+","+IFile.SIZE+","+
					IFile.MODIFIED+","+IFile.STATUS+","+IFile.PARENTURIID+")");
			S.append("  VALUES ('").append(SqlUtils.escapeSql(folderID)).append("','")
			.append(SqlUtils.escapeSql(folderURI)).append("',").
			append(foldersCount).append(",").
			append(size).append(",").
			append(createDate).append(",").
			append(status)
			.append(",'").append(parentUri)
			.append("')");
			database.sqlExecute(S.toString());
		} 
		catch (Exception e){
		}
	}	

	public final void deleteAllSyncFolders(String spaceID){
		StringBuilder S=new StringBuilder();
		S.append(delete+" ").
		append(from+" ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)+" ");
		try{database.sqlExecute(S.toString());
		}catch (Exception e) {
		}

	}

	/**
	 * Deletes a sync folder
	 * @param spaceID Space id
	 * @param folderID Folder id
	 */
	public final void deleteSyncFolder(String spaceID, String folderID){
		StringBuilder S=new StringBuilder();
		S.append(delete+" ").
		append(from+" ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)+" ").append(where+" ")
		.append(IFile.FOLDERID+"='").append(SqlUtils.escapeSql(folderID)).append("'");
		try{database.sqlExecute(S.toString());
		}catch (Exception e) {
		}

	}

	/**
	 * Updates a sync folder
	 * @param spaceID Space id
	 * @param folderID Folder id
	 * @param hash Contains the field name and the new value
	 */
	public final void updateSyncFolder(String spaceID, String folderID, Map<String, Object> hash){

		try{
			StringBuilder S=new StringBuilder();
			S.append(update+" ").append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID)).append(" set ");
			Iterator<String> It=hash.keySet().iterator();
			while(It.hasNext()){
				String k=It.next();
				Object val=hash.get(k);
				S.append(k).append("=");
				if(val instanceof String)
					S.append("'").append(SqlUtils.escapeSql((String) val)).append("'");
				else
					S.append(val);
				if(It.hasNext())
				{
					S.append(",");
				}
			}
			S.append(" ").append(where).append(IFile.FOLDERID+"='").append(SqlUtils.escapeSql(folderID)).append("'");
			database.sqlExecute(S.toString());
		}
		catch(Exception e){
		}
	}

	public final List<Map<String, String>> listSyncFoldersByParent(String spaceID, String parentUri){

		StringBuilder S=new StringBuilder();

		S.append(select).append(" * ")
		.append(from).append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID))
		.append(where).append(IFile.PARENTURIID).append("='").append(SqlUtils.escapeSql(parentUri)).append("'")
		.append(orderby).append(IFile.URI);
		try{return SqlUtils.runQuery(S.toString(), this.database);
		}catch (Exception e) {
			return new LinkedList<Map<String,String>>();
		}
	}

	/**
	 * Finds a sync folder
	 * @param spaceID Space id
	 * @param folderID Folder id
	 * @return The folder record, or an empty map if none is found
	 */
	public final Map<String, String> findSyncFolder(String spaceID, String folderID){
		StringBuilder S=new StringBuilder();
		S.append(select).append(" * ")
		.append(from).append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID))
		.append(where).append(IFile.FOLDERID).append("='").append(SqlUtils.escapeSql(folderID)).append("'");
		try{ 
			List<Map<String, String>> records=SqlUtils.runQuery(S.toString(), this.database) ;
			if(records.isEmpty()){
				return new HashMap<String, String>(0);
			}
			else
				return records.get(0);

		}catch (Exception e) {
		}
		return new HashMap<String, String>(0);
	}

	/**
	 * Finds a sync folder by a specified status
	 * @param spaceID Space id
	 * @param status The status to search for
	 * @return The first matching folder record, or an empty map if none is found
	 */
	public final Map<String, String> findSyncFolderByStatus(String spaceID, byte status){

		try { 
			StringBuilder S=new StringBuilder();
			S.append(select+"  *  ").
			append(from).append(" ").
			append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID));
			
			S.append(" ").append(where).
			append(IFile.STATUS).append("=").append(status)
			.append("  LIMIT 1")
			;
			
			List<Map<String, String>> L=SqlUtils.runQuery(S.toString(), this.database);
			Map<String,String> R=L.get(0);
			
			return R;
		} catch (Exception e) {
		}
		return new HashMap<String, String>(0);
	}

	public final IPagedResult pagedSyncFoldersByStatus(String spaceID, byte status) {
		StringBuilder S=new StringBuilder();
		S.append(select+"  *  ").
		append(from).append(" ").
		append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID));
		
		S.append(" ").append(where).
		append(IFile.STATUS).append("=").append(status)
		
		;
		
		return new PagedResult(this.database, S.toString(), 10L);
	}

	/**
	 * Lists all sync folders in a space and returns a paged result.
	 * @param spaceID Space id
	 */
	public final IPagedResult pagedSyncFolders(String spaceID) {
		StringBuilder S=new StringBuilder();
		S.append(select+"  *  ").
		append(from).append(" ").
		append(SqlUtils.appendStringSuffix(TABLE_SPACE_SYNCFOLDERS, spaceID));
		
		return new PagedResult(this.database, S.toString(), 10L);
	}
	

	/**
	 * Search the file store for files with a given name
	 * 
	 * @param spaceID Space id
	 * @param name Part of the file name to search for
	 * @param pageSize The number of the registers per page to return
	 */
	public final IPagedResult searchFilesByName(String spaceID, String name, long pageSize) throws Exception{

		// Query
		String sql=select + " * " +from+" "+SqlUtils.appendStringSuffix(TABLE_SPACE_FILES, spaceID)+" "+
				where+IFile.FILENAME+" LIKE '%"+SqlUtils.escapeSql(name)+"%'";

		
		return new PagedResult(this.database,
				sql,
				pageSize);
	}
	

	
}
