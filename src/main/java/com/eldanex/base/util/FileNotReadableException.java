/*
 * Checked exception that carries only a message given by the caller.
 */
package com.eldanex.base.util;

public class FileNotReadableException extends Exception {

	public FileNotReadableException(String message) {
		super(message);
		
	}

}
