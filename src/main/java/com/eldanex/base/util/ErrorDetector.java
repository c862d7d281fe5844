/*
 * Turns a throwable into an error CODE by matching the lowercase text of its message and its
 * direct cause's message. It can also check a target directory for existence, write permission and
 * free space. Both paths report only through the public fields errorCode and errorMessage.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IErrors.CODE;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

public class ErrorDetector {
	
	public CODE errorCode=CODE.NO_ERROR;
	public Throwable errorException;
	public String errorMessage="";
	
	public ErrorDetector(Throwable expn) {
		super();
		errorException = expn;
		
		// Classification runs at construction, so the fields are final once the constructor
		// returns.
		determineError();
	}

	/**
	 * Joins the two messages, e.g. "Login" with cause "Connection refused" gives "login,
	 * connection refused". A null throwable gives an empty string.
	 */
	private String getExceptionErrorMessage() {
		
		StringBuilder sb=new StringBuilder();		
		if (errorException!=null) {			 
			if (errorException.getMessage()!=null) sb.append(errorException.getMessage().toLowerCase()); //get error message
			
			Throwable e = errorException.getCause();
			if (e!=null && e.getMessage()!=null)
				sb.append(", ").append(e.getMessage().toLowerCase());
		}
		
		return sb.toString();
	}
	
	/**
	 * Rules are tried in order and the first match wins. The connection-failure rule must come
	 * before the two generic authentication rules, which would also match that text.
	 */
	private void determineError() {
		
        try {
			
			String errorMessage=getExceptionErrorMessage();
			this.errorMessage=errorMessage;
			
			//eldanex server not available
			if (errorMessage.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase()) && 
					(errorMessage.contains("FileNotFoundException".toLowerCase()) || errorMessage.contains("connection refused".toLowerCase()) || errorMessage.contains("SocketException".toLowerCase()))) {
				errorCode=CODE.ELDANEX_SERVER_NOT_ACCESSIBLE;			
				return;
			}
			
			//invalid authentication
			if (errorMessage.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase()) && (errorMessage.contains("invalid") || errorMessage.contains("failed to login"))) {
				errorCode=CODE.FAILED_TO_AUTHENTICATE;			
				return;
			}
			
			//unknown authentication error
			if (errorMessage.contains(CODE.FAILED_TO_AUTHENTICATE.name().toLowerCase())) {
				errorCode=CODE.UNKNOWN_AUTHENTICATION_ERROR;			
				return;
			}
			
			//cannot write in destination
			if (errorMessage.contains(CODE.FILE_CANNOT_BE_WRITTEN.name().toLowerCase())) {
				errorCode=CODE.FILE_CANNOT_BE_WRITTEN;			
				return;
			}
			
			//unknown error otherwise
			errorCode=CODE.UNKNOWN_ERROR;
			
			
			
		}catch(Exception e) {
			// On failure errorCode keeps its earlier value.
			this.errorMessage=e.getMessage();
		}				
	}

	/**
	 * Check the target directory for existence, write permission and free space
	 * 
	 * @param p
	 * @param totalsize
	 */
	public void determineDiskIssues(File p,long totalsize) {
		
		// Uses the parent directory of p, or p itself when it has no parent, and tries to create
		// it when absent. The first failed check sets the code and the path and returns. The space
		// check is skipped when totalsize is not positive. Exceptions are only logged.
		try {
		
		//check if target path exists
		File f=p.getParentFile()==null?p:p.getParentFile();
		if (!f.exists()) {
			try {f.mkdirs();}catch(Exception e) {}
			if (!f.exists()) {
				errorCode=CODE.DIRECTORY_NOT_FOUND;
				errorMessage=f.getAbsolutePath();
				return;
			}				
		}
				
        //if writable
        boolean writable = Files.isWritable(Paths.get(f.getAbsolutePath()));
		if (!writable) {
			errorCode=CODE.NO_WRITE_PERMISSION;
			errorMessage=f.getAbsolutePath();
			return;			
		}
        
        //space
        if (totalsize>0 && f.getFreeSpace()<totalsize) {	
        	errorCode=CODE.NOT_ENOUGH_DISK_SPACE;
        	errorMessage=f.getAbsolutePath()+". Needed "+IOService.bytesToFriendlyString(totalsize)+", available: "+IOService.bytesToFriendlyString(f.getFreeSpace());
        	return;
        }
        
	}catch(Exception e) {    	
    	LogService.log(">> Check failed because "+e.getMessage(), Level.SEVERE);
    }  	
        
	}
	
	/**
	 * Leaves NO_ERROR and an empty message, so only determineDiskIssues can change the result.
	 */
	public ErrorDetector() {
		
	}

	@Override
	public String toString() {
		// errorMessage may be null here when classification failed.
		return errorCode.name() + ", " + errorMessage;
	}
	
	
}
