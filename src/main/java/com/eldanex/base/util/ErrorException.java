package com.eldanex.base.util;

import com.eldanex.base.service.IErrors.CODE;

public class ErrorException extends Exception {
	
	public ErrorException(CODE errorCode, String details, Throwable e) {
		super();
		this.errorCode = errorCode;
		// A null details falls back to the cause's message, or "" when there is no cause or cause message.
		this.details = details==null?(e==null||e.getMessage()==null?"":e.getMessage()):details;
		this.e = e;
	}

	public final CODE errorCode;
	public final String details;
	
	private final Throwable e;

	@Override
	public String toString() {
		 
		// Gives "CODE. cause message(details)"; getMessage returns the same text.
		return errorCode.name()+". "+(e==null?"":e.getMessage())+(details.isEmpty()?"":("("+details+")")); 
	}

	@Override
	public String getMessage() {
		return toString();
	}
	
	

}
