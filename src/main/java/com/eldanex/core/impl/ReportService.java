package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IReport;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.core.service.IReportService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Transfer reports from the transfer log. Settings live in the preferences; while enabled, the
 * sent and received transfers of each poll period are saved as CSV in the report folder.
 */
public final class ReportService implements IReportService {

	private static final String WORK = "B.REPORT";

	private static final String[] COLUMNS = { ISpace.SUBJECT, IFile.FILENAME, IFile.STATUS, IUser.FROMUSERID,
			IUser.FROMDEVICEID, IUser.FROMIP, IUser.TOUSERID, IUser.TODEVICEID, IUser.TOIP, IFile.CREATED, IFile.SIZE,
			IUser.BW };

	IService service;

	public ReportService(IService service) {
		this.service = service;
		schedule();
	}

	@Override
	public boolean isEnabled() {
		return service.getPreferencesService().getBooleanPref(IReport.REPORT_AUTO_ENABLED, false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		service.getPreferencesService().setPref(IReport.REPORT_AUTO_ENABLED, Boolean.toString(enabled));
		schedule();
	}

	@Override
	public int getPollTime() {
		return service.getPreferencesService().getIntegerPref(IReport.REPORT_AUTO_MINUTES, 1440);
	}

	@Override
	public void setPollTime(int minutes) {
		service.getPreferencesService().setPref(IReport.REPORT_AUTO_MINUTES, Integer.toString(minutes));
		schedule();
	}

	@Override
	public File getReportFolder() {
		return new File(service.getPreferencesService().getPref(IReport.REPORT_AUTO_LOCATION,
				DownloadService.getDataDir().getAbsolutePath()));
	}

	@Override
	public void setReportFolder(File folder) throws Exception {
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new Exception("Cannot use folder " + folder.getAbsolutePath());
		service.getPreferencesService().setPref(IReport.REPORT_AUTO_LOCATION, folder.getAbsolutePath());
	}

	@Override
	public File saveReportAsHTML(File dir, byte status, String userid, Date after, Date before) throws Exception {
		File report = reportFile(dir, status, "html");
		try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8.name())) {
			out.println("<html><head><meta charset=\"UTF-8\"><title>Transfers</title></head><body><table border=\"1\"><tr>");
			for (String column : COLUMNS)
				out.print("<th>" + html(column) + "</th>");
			out.println("</tr>");
			for (Map<String, String> row : rows(status, userid, after, before)) {
				out.print("<tr>");
				for (String column : COLUMNS)
					out.print("<td>" + html(value(row, column)) + "</td>");
				out.println("</tr>");
			}
			out.println("</table></body></html>");
		}
		return report;
	}

	@Override
	public File saveReportAsCSV(File dir, byte status, String userid, Date after, Date before) throws Exception {
		File report = reportFile(dir, status, "csv");
		try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8.name())) {
			out.println(String.join(",", COLUMNS));
			for (Map<String, String> row : rows(status, userid, after, before)) {
				StringJoiner line = new StringJoiner(",");
				for (String column : COLUMNS)
					line.add('"' + value(row, column).replace("\"", "\"\"") + '"');
				out.println(line);
			}
		}
		return report;
	}

	private List<Map<String, String>> rows(byte status, String userid, Date after, Date before) {
		return service.getFilesService().getXferLogs(status, userid, after, before);
	}

	private static String value(Map<String, String> row, String column) {
		String value = row.get(column);
		if (value == null)
			return "";
		if (column.equals(IFile.CREATED)) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(value)));
			} catch (Exception e) {
			}
		}
		return value;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private File reportFile(File dir, byte status, String extension) {
		if (dir == null)
			dir = getReportFolder();
		dir.mkdirs();
		String name = (status == IFile.FILE_STATUS_SENT ? "sent" : "received") + "-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		return new File(dir, "transfers-" + name + "." + extension);
	}

	/**
	 * While enabled, one poll period after each (re)schedule and then every period.
	 */
	private void schedule() {
		SchedulerService.getInstance().cancelWork(WORK);
		if (!isEnabled())
			return;
		final int minutes = getPollTime();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, minutes);
		SchedulerService.getInstance().scheduleWork(WORK, new Runnable() {
			@Override
			public void run() {
				Date before = new Date();
				Date after = new Date(before.getTime() - TimeUnit.MINUTES.toMillis(minutes));
				try {
					saveReportAsCSV(getReportFolder(), IFile.FILE_STATUS_SENT, "%", after, before);
					saveReportAsCSV(getReportFolder(), IFile.FILE_STATUS_RECEIVED, "%", after, before);
				} catch (Exception e) {
					LogService.log("report not saved: " + e.getMessage(), Level.WARNING);
				}
			}
		}, start, minutes, TimeUnit.MINUTES);
	}
}
