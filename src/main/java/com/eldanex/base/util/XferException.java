/*
 * Unchecked exception that carries an error code and returns the code's name as its message.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IErrors;

public class XferException extends RuntimeException {
	
	public final IErrors.CODE errorCode;
	
	public XferException(IErrors.CODE errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage() {
		return errorCode.name();
	}
}
