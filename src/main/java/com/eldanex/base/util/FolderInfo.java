package com.eldanex.base.util;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Snapshot of one folder's direct children; subfolders go into folders but are not descended into.
 */
public class FolderInfo {
	
	public long    totalcount=0,totalsize=0,lastmodified=0;
	
	public File folder;
	public String folderuid;
	public byte status=-1;
	public long foldercount=0; //number of subfolders
	public long filecount=0; //number of files
	
	
	/**
	 * Count file number and size in a snapshot of a specified folder
	 * 
	 * 
	 * @param folder
	 * @param comparator
	 */
	public FolderInfo(File folder,Comparator<File> comparator) {
		
		this.folder=folder;
		// Name-based UUID of the absolute path, so the same path always yields the same uid.
		this.folderuid=UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes()).toString(); //compute uid from uri
		
		//assume len&modified newer than this folder > parent folder
		this.lastmodified=Math.max(lastmodified,folder.lastModified());
										
		// listFiles returns null for a non-directory or an I/O error, and the counts then stay
		// zero.
		File[] folders=folder.listFiles(); //listFiles accepts all subfolders/files		
		if (folders!=null && folders.length>0) {
			for(File child:folders)
				try {
				
				if (child.isDirectory()) {					
					this.folders.add(child);	
					foldercount++; //increase number
			        
					
					//assume len&modified newer than this folder > parent folder
					this.lastmodified=Math.max(lastmodified,child.lastModified());
				}
				else {
					
					 //allow file
			        if (!FileService.isPatternAllowed(child.getName()))
			        	continue;  // ignore this file
					
					
						this.totalsize+=child.length();	
						
						//assume len&modified newer than this folder > parent folder
						this.lastmodified=Math.max(lastmodified,child.lastModified());
						
						filecount++;
							
					       
				}			
				
				// Reached only for subfolders and allowed files; a child that throws before this
				// is left out.
				totalcount++; //increase number
						
				}catch(Exception e) {}
				
		}
		
	}
	
	/**
	 * Field initializers run before the constructor body, so this list exists even though declared
	 * after it.
	 */
	public List<File> folders=new LinkedList(); //list of children subfolders to allow recursion
	
	/**
	 * Restore from stored data
	 * 
	 * @param data
	 */
	public FolderInfo(Map<String,String> data) {
		// Each field is parsed on its own; a missing or malformed value keeps its default (0,
		// status -1).
		try {
			this.totalcount=Long.parseLong(data.get(IFile.COUNT));
		}catch(Exception e) {}
	
		try {
			this.totalsize=Long.parseLong(data.get(IFile.SIZE));
		}catch(Exception e) {}
	
	
		try {
			this.lastmodified=Long.parseLong(data.get(IFile.MODIFIED));
		}catch(Exception e) {}
	
		
		try {
			// A missing URI leaves folder and folderuid null.
			this.folder=new File(data.get(IFile.URI));
			this.folderuid=UUID.nameUUIDFromBytes(this.folder.getAbsolutePath().getBytes()).toString(); //compute uid from uri
		}catch(Exception e) {}
		
		
		try {
			this.status=Byte.parseByte(data.get(IFile.STATUS));
		}catch(Exception e) {}

	}
	
	
 

	@Override
	public int hashCode() {		
		return Objects.hash(lastmodified, totalcount, totalsize);
	}

	
	@Override
	public boolean equals(Object obj) {
		// Equal when modification time, count and size match; the folder path is not compared.
		if (obj instanceof FolderInfo) {
			FolderInfo folderinfo=FolderInfo.class.cast(obj);
			if (lastmodified!=folderinfo.lastmodified  || totalcount!=folderinfo.totalcount || totalsize!=folderinfo.totalsize) return false;
			return true;
		}
		
		return super.equals(obj);
	}

	@Override
	public String toString() {
		
		StringBuilder sb=new StringBuilder();
		// Each part has its own try so one failure keeps the rest, e.g. "/a, tc:3, ts:10, st:-1,
		// lm:0".
		try {
		
			sb.append(folder.getAbsolutePath());
		}catch(Exception e) {sb.append("err1:").append(e.getMessage());}
		
		try{sb.append(", tc:").append(totalcount);}catch(Exception e) {sb.append("err2:").append(e.getMessage());}
		try{sb.append(", ts:").append(totalsize);}catch(Exception e) {sb.append("err2:").append(e.getMessage());}
		try{sb.append(", st:").append(status);}catch(Exception e) {sb.append("err3:").append(e.getMessage());}
		
		try {
		
			sb.append(", lm:").append(lastmodified);
		}catch(Exception e) {sb.append("err4:").append(e.getMessage());}
		return  sb.toString();
	
	}

}
