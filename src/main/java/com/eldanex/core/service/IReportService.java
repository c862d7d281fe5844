package com.eldanex.core.service;

import java.io.File;
import java.util.Date;

/**
 * Transfer reports over the transfer log, saved on demand or every poll time when enabled.
 */
public interface IReportService {

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public int getPollTime();

    public void setPollTime(int minutes);

    public File getReportFolder();

    public void setReportFolder(File folder) throws Exception;

    public File saveReportAsHTML(File dir, byte status, String userid, Date after, Date before) throws Exception;

    public File saveReportAsCSV(File dir, byte status, String userid, Date after, Date before) throws Exception;
}
