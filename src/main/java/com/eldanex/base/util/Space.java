/*
 * Holds one space's id, parent id, owner, subject, description, type, timestamps, member and file
 * lists and options. It is built either from a string map keyed by ISpace constants or from
 * explicit values. The map constructor keeps the given map as the one getSpace returns, while the
 * value constructor builds a new map from its arguments. Setters change only the fields, never
 * that map. Equality and hashing rest on the space id alone.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.ISpace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Space
{

	static final long serialVersionUID = 1L;
	protected String parentid;
	protected String id;
	protected String owner;
	protected String subject;
	protected String description;
	protected List<Map<String,String>> members;
	protected byte type;
	protected long created;
	protected long modified;
	protected boolean isFullySent=false;
	protected List<Map<String,String>> files;
	protected Map<String, String> spaceopts;
	
	public int fileCount=0;

	protected boolean checkedfullysent = false;
	
	private Map<String,String> spaceMap;
	
	public Space(Map<String,String> space) {
		this.id=space.get(ISpace.SPACEID);
		this.parentid=space.get(ISpace.PARENTSPACEID);
		this.owner=space.get(ISpace.OWNER);
		this.subject=space.get(ISpace.SUBJECT);
		this.description=space.get(ISpace.DESCRIPTION);
		// A missing or non-numeric type makes parseByte throw NumberFormatException, which is not
		// caught, so construction fails.
		this.type=Byte.parseByte(space.get(ISpace.TYPE));
		
		try {
			// A missing or unparsable created value is ignored and leaves created at 0.
			this.created=Long.parseLong(space.get(ISpace.CREATED));
		} catch (Exception ignored) {
		}
		try {
			// If modified cannot be parsed it falls back to created, so created "1000" with no
			// modified gives modified 1000.
			this.modified=Long.parseLong(space.get(ISpace.MODIFIED));
		} catch (Exception e) {
			this.modified = this.created;
		}
		
		// The caller's map is kept by reference, so later edits to it show through getSpace.
		this.spaceMap = space;
	}

	
	public Space(String id, String owner, String subject, String description,byte type,long created,long modified){
		this.id=id;
		this.owner=owner;
		this.subject = subject;
		this.description=description;
		this.type=type;
		this.created = created;
		this.modified = modified;
		
		// The parent id is not put into this map, even after setParentID.
		this.spaceMap = new HashMap<String, String>();
		this.spaceMap.put(ISpace.SPACEID, id);
		this.spaceMap.put(ISpace.OWNER, owner);
		this.spaceMap.put(ISpace.SUBJECT, subject);
		this.spaceMap.put(ISpace.DESCRIPTION, description);
		this.spaceMap.put(ISpace.TYPE, Byte.toString(type));
		this.spaceMap.put(ISpace.CREATED, Long.toString(created));
		this.spaceMap.put(ISpace.MODIFIED, Long.toString(modified));
		
		
	}
	public void setSpaceID(String id) {
		this.id = id;
		
	}

	public String getSpaceID() {
		return this.id;
	}

	public String getParentID() {
		return this.parentid;
	}


	public void setParentID(String parentid) {
		this.parentid=parentid;
		
	}

	public String getOwner() {
		return this.owner;
	}
	/**
	 * When no members were set, a fresh empty list is returned each time, so adding to it is not
	 * kept.
	 */
	public List<Map<String,String>> getMembers() {
		if(this.members==null){
			return new LinkedList<Map<String,String>>();
		}
		return this.members;
	}


	public String getSubject() {
		return this.subject;
	}


	public void setSubject(String subject) {
	this.subject=subject;
		
	}


	public String getDescription() {
		return this.description;
	}


	public void setDescription(String description) {
		this.description=description;
		
	}

	public long getCreated() {
		return created;
	}
	



	public long getModified() {
		return modified;
	}


	public void setCreated(long date) {
		
		this.created = date;
		
	}

	public void setModified(long date) {
		this.modified=date;
		
	}

	public byte getType(){
		return this.type;
	}

	@Override
	public boolean equals(Object obj) {

		if(obj instanceof Space){

			// Ids are compared ignoring case, so "AB" and "ab" count as the same space.
			if(((Space)obj).getSpaceID().equalsIgnoreCase(this.getSpaceID())){
				return true;
			}else{

				return false;
			}
		}else{
			return false;
		}


	}
	
	@Override
	public int hashCode() {
		return this.getSpaceID().hashCode();
	}

	public void setMembers(List<Map<String,String>> members) {
		this.members = members;
		
	}
	
	/**
	 * A null list throws NullPointerException on size; fileCount records the size at this moment
	 * only.
	 */
	public void setFiles(List<Map<String,String>> files) {
		this.files = files;
		this.fileCount = this.files.size();
		
	}

	public List<Map<String,String>> getFiles1() {
		return files;
	}
	
	/**
	 * Reads the list's current size, so this can differ from the fileCount field if the list
	 * changed after setFiles.
	 */
	public int getFileCount() {
		if(files==null) {
			return 0;
		}else {
		return files.size();
		}
	}

	public void setOptions(Map<String, String> spaceopts) {
		this.spaceopts = spaceopts;
		
	}
	public Map<String,String> getOptions() {
		return this.spaceopts;
	}

	@Override
	public String toString() {
		// The type is printed only when files is non-null; a null list prints just "0".
		return new StringBuilder().append("From:").append(this.owner).append(", sub:").append(this.subject)
				.append(", spaceid:").append(this.getSpaceID()).append(", pspaceid:").append(this.getParentID()).append("").append(this.members)
				.append(", files:").append(files==null?"0":files.size()+",type:"+this.type).toString();
	}


	
	@Override
	public Space clone() {

		// Going through the value constructor gives the clone its own fresh map. Members and
		// options are not carried over.
		Space newspace = new Space(this.id,this.owner,this.subject,this.description,this.type,this.created,this.modified);
		newspace.fileCount = this.fileCount;
		newspace.checkedfullysent = this.checkedfullysent;
		
		// Files are copied into a new list only when fileCount is positive; the maps inside are
		// shared with the original.
		if(this.fileCount > 0 && this.files!=null) {
			newspace.files = new LinkedList<Map<String, String>>();
			newspace.files.addAll(this.files);
		}
		newspace.isFullySent = this.isFullySent;
		newspace.parentid = this.parentid;
		
		return newspace;
	}

	public Map<String, String> getSpace() {
		return this.spaceMap;
	}
}
