/*
 * Identifies one file transfer from a sender user and device to a receiver user and device, for a
 * given space and file. The id comes from FileTransferService.createTXNID over those six values,
 * and its hash is cached at construction. The status byte is mutable and plays no part in
 * equality.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.FileTransferService;

public class Transfer{
	
	public final String xferid;
	public final String spaceid;
	public final String fileid;
	public final String to;
	public final String toDeviceId;
	public final String from;
	public final String fromDeviceId;

	public byte status;
	
	private final int hashCode;
	

	public Transfer (String from, String fromDeviceId, String to, String toDeviceId, String spaceid, String fileid, byte status) {
		this.from=from;
		this.fromDeviceId=fromDeviceId;
		this.to = to;
		this.toDeviceId=toDeviceId;
		this.spaceid=spaceid;
		this.fileid=fileid;
		this.status = status;
		
		this.xferid=FileTransferService.createTXNID(from,fromDeviceId, to, toDeviceId, spaceid, fileid);
		// Safe to cache because every field the id depends on is final.
		this.hashCode=xferid.hashCode();
	}
	

	@Override
	public String toString(){
		return new StringBuilder().append("spaceid: ").append(this.spaceid).append(", fileid:")
				.append(this.fileid).append("").append(this.to).append("#").append(this.toDeviceId).toString();

	}	
	
	public boolean equals(Object xfer){
		if(xfer instanceof Transfer){
			// Two transfers are equal when their ids match ignoring case.
			return this.xferid.equalsIgnoreCase(((Transfer)Transfer.class.cast(xfer)).xferid);
		}else{
			// Any other type falls back to identity comparison.
			return super.equals(xfer);
		}
	}
	
	 public int hashCode(){
		 return this.hashCode;
	 }
}
