/*
 * Declares the three ReportKey constants for automatic report options.
 */
package com.eldanex.base.file;

public interface ReportSettings 
{
public enum ReportKey{
	REPORT_AUTO_LOCATION,
	REPORT_AUTO_MINUTES,
	REPORT_AUTO_ENABLED
	};
}
