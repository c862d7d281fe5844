/*
 * Maps a file name to a coarse document category by its extension, matched case-insensitively
 * after lower-casing the whole name, and returns UNKNOWN when no listed extension fits.
 */
package com.eldanex.drive.common.util;

public class ContentTypes extends com.eldanex.common.util.ContentTypes {
	public enum DOCUMENT_TYPE {WORD, EXCEL, POWERPOINT, PUBLISHER, PDF, ONENOTE, TXT, ACCESS, UNKNOWN }

	public static DOCUMENT_TYPE getDocumentType(String fileName){
		String lowFileName = fileName.toLowerCase();
		// Only the listed suffixes count, tested in the order of the branches: "Report.DOCX"
		// becomes "report.docx" and returns WORD, while "sheet.ods" or a name with no dot reaches
		// UNKNOWN. A null name fails at toLowerCase.
		if (lowFileName.endsWith(".docx") || lowFileName.endsWith(".doc") || lowFileName.endsWith(".odt") ||
			lowFileName.endsWith(".dotx") || lowFileName.endsWith(".dotm") ||
			lowFileName.endsWith(".docb") ) return DOCUMENT_TYPE.WORD;
		else
		if (lowFileName.endsWith(".pdf"))return DOCUMENT_TYPE.PDF;
		else
		if (lowFileName.endsWith(".txt"))return DOCUMENT_TYPE.TXT;
		else
		if (lowFileName.endsWith(".csv") || lowFileName.endsWith(".xlsx") || lowFileName.endsWith(".xls"))
			return DOCUMENT_TYPE.EXCEL;
		else
		if (lowFileName.endsWith(".ppt") || lowFileName.endsWith(".pptx") ||
				 lowFileName.endsWith(".pot") || lowFileName.endsWith(".pptm"))
				return DOCUMENT_TYPE.POWERPOINT;
		else
		if (lowFileName.endsWith(".one"))return DOCUMENT_TYPE.ONENOTE;
		else
		if (lowFileName.endsWith(".pub"))return DOCUMENT_TYPE.PUBLISHER;
		else
		if (lowFileName.endsWith(".accdb")||lowFileName.endsWith(".accde")||
			lowFileName.endsWith(".accdt")||lowFileName.endsWith(".accdr"))return DOCUMENT_TYPE.ACCESS;
		return DOCUMENT_TYPE.UNKNOWN;
	}
	
}
