/*
 * Holds the automatic-report setting keys, taken from ReportKey names, and their frequency
 * choices.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.ReportSettings;

public interface IReport extends ReportSettings {
	static final String REPORT_AUTO_LOCATION  								 =  ReportKey.REPORT_AUTO_LOCATION.name();
	static final String REPORT_AUTO_MINUTES  								 =  ReportKey.REPORT_AUTO_MINUTES.name();
	static final String REPORT_AUTO_ENABLED  								 =  ReportKey.REPORT_AUTO_ENABLED.name();
	/**
	 * Twelve option strings, from "5" up to "1440".
	 */
	static final String frequencyVals[] = new String[] {"5", "10", "15", "20", "25", "30", "60", "120", "240", "480", "560", "1440"};
}
