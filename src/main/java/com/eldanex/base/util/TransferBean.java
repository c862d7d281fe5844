/*
 * Wraps an Xfer for display, mapping its status to a label and choosing the counterpart's name by
 * direction. It also rounds progress and formats speed, finish time and transferred size. A key is
 * derived once, at construction, from the device ids, the file's parent directory and the file
 * name, turned into a name-based UUID. update swaps the wrapped Xfer and stamps lastModified but
 * leaves the key alone, so equality and hash stay fixed for the bean's life.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IFile;

import java.util.UUID;

public class TransferBean {
	Xfer xfer;
	private final String RCVG = "Receiving";
	private final String RCVD = "Received";
	
	private final String SDNG = "Sending";
	private final String SND = "Sent";
	private final String ERR = "Paused";
	
	private String xferKey;
	public long lastModified = System.currentTimeMillis();
	
	public TransferBean(Xfer xfer){
		this.xfer=xfer;
		// Must run after xfer is assigned, since the key reads its fields.
		this.xferKey = this.createTransferkey();
		
	}
	
	public void update(Xfer xfer){
		this.xfer = null;
		this.xfer=xfer;
		this.lastModified = System.currentTimeMillis();
		
	}
	
	
	private String createTransferkey(){
		
		StringBuilder b = new StringBuilder();
		b.append(xfer.fromDeviceID);
		b.append(xfer.toDeviceID);
		
		try{
			// If the file or its parent is missing, the path is skipped and the key uses only the
			// device ids and the file name.
			b.append(xfer.file.getParentFile().getAbsolutePath());
		}catch(Exception ignore){
		}
		
		b.append(xfer.filename);
		
		// getBytes uses the platform default charset, so the same names give the same key only
		// under the same charset.
		return UUID.nameUUIDFromBytes(b.toString().getBytes()).toString();
		
	}
	
	
	public String transferKey(){
		return xferKey;
	}
	
	/**
	 * Any unlisted status, or an exception such as a null xfer, is shown as "Paused".
	 */
	public String getStatus(){
		
		try{
			if(xfer.status == IFile.FILE_STATUS_RECEIVING){
				return RCVG;
			}else if(xfer.status == IFile.FILE_STATUS_RECEIVED){
				return RCVD;
			}else if(xfer.status == IFile.FILE_STATUS_SENDING){
				return SDNG;
			}else if(xfer.status == IFile.FILE_STATUS_SENT){
				return SND;
			}else{
				return ERR;
			}
		}catch(Exception e){
			return ERR;
		}
		
	}
	
	public String getSubject(){
		return xfer.subject;
	}
	
	/**
	 * Receiving-side statuses, including a receive failure, show the sender's name; every other
	 * status shows the recipient.
	 */
	public String getOwner(){	
		if(xfer.status == IFile.FILE_STATUS_RECEIVING ||
			xfer.status == IFile.FILE_STATUS_RECEIVED ||	
			xfer.status == IFile.FILE_STATUS_RECEIVE_FAILED){
			
			return xfer.fromName;
		}else{
			return xfer.toName;	
		}
	}
	
	public String getFile(){
		return xfer.filename;
	}
	
	public Double getProgress(){
		try{
			// Rounds to two decimals: 45.678 becomes round(4567.8) = 4568, then 45.68. If that
			// throws, the unrounded value is fetched again.
			return Math.round(xfer.getPercentComplete() * 100)/100D;
		}catch(Exception e){
			return xfer.getPercentComplete();
		}
	}
	
	public int getSpeedNet(){
		return xfer.getKbPerSecondNet();
	}
	
	public int getSpeedCurrent(){
		return xfer.getKbPerSecondCurrent();
	}
	
	public String getSpeed(){
		// Current speed, then net speed, e.g. "120/95".
		return xfer.getKbPerSecondCurrent() + "/" + xfer.getKbPerSecondNet();
	}
	
	public String getTimeLeft(){
		return xfer.getETA();
	}
	
	public String getFinishTime(){
		String finish = "";
		try{
			// Returns an empty string when formatting the finish time throws.
			finish = TimeUtil.getSimpleTime(xfer.finishTime);
		}catch(Exception ignore){
		}
		return finish;
	}
	
	  public String getTransferred() {
		    String transferredSize = "";

		    try {
		      transferredSize = xfer.getXferedSize();
		    } catch (Exception ignore) {
		    }

		    return transferredSize;
		  }
	  

	@Override
	public boolean equals(Object xfer){
		if(xfer instanceof TransferBean){
			// Equality rests only on the key, so beans for different Xfer objects with the same
			// devices, folder and file name are equal.
			return this.transferKey().equals(((TransferBean)TransferBean.class.cast(xfer)).transferKey());
		}else{
			return super.equals(xfer);
		}	
	}
		 @Override
	public int hashCode(){
		 return this.transferKey().hashCode();
	 }

		public Xfer getXfer(){return xfer;}
		
		public String toString(){
			return new StringBuilder().append("filename:").append(xfer.filename).append(", xferkey:").
					append(xferKey).append(", xferid:").append(xfer.xferid).toString();
		}
}
