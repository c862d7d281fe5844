/*
 * Adds three metadata key names to the base file interface.
 */
package com.eldanex.drive.common.protocols;

public interface IFile extends com.eldanex.base.service.IFile{

	String FILETYPE="FILETYPE";
	
	String DIRECTORY="DIRECTORY";

	String TOTALFREESPACE="TOTALFREESPACE";

}
