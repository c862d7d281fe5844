package com.eldanex.base.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log: a java.util.logging logger that writes to <dir>/<name>.log once setLogger
 * has been called, plus plain side logs (logBasic) in the same folder.
 */
public class LogService {

    private static Logger logger = Logger.getLogger("eldanex");
    private static FileHandler handler;
    private static File logDir;
    private static String logName;

    /**
     * Opens <dir>/<name>.log for appending and logs from the given level up. Calling it again with
     * the same folder and name only changes the level.
     */
    public static synchronized void setLogger(File dir, String name, Level level) {
        logger = Logger.getLogger(name);
        logger.setLevel(level);
        if (handler != null && name.equals(logName) && dir.equals(logDir)) {
            return;
        }
        closeHandler();
        try {
            dir.mkdirs();
            handler = new FileHandler(new File(dir, name + ".log").getAbsolutePath(), true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
            logDir = dir;
            logName = name;
        } catch (Exception e) {
            handler = null;
        }
    }

    public static void log(String message, Level level) {
        logger.log(level, message);
    }

    /**
     * Appends one time-stamped line to <log folder>/<name>.log, apart from the main log.
     */
    public static synchronized void logBasic(String name, String line) {
        File dir = logDir != null ? logDir : DownloadService.getSystemDirectory();
        dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name + ".log"), true), StandardCharsets.UTF_8)) {
            w.write(new Date() + "," + line + System.lineSeparator());
        } catch (Exception e) {
            log("logBasic failed: " + name + ", err:" + e.getMessage(), Level.WARNING);
        }
    }

    /**
     * The file of the named log in the current log folder.
     */
    public static File getLogFile(String name) {
        File dir = logDir != null ? logDir : DownloadService.getSystemDirectory();
        return new File(dir, name + ".log");
    }

    /**
     * The messages of the throwable and of each of its causes, separated by " > ".
     */
    public static String getAllMessages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (sb.length() > 0) {
                sb.append(" > ");
            }
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
            if (c.getCause() == c) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The throwable and at most depth frames of its stack.
     */
    public static String getStackTrace(Throwable t, int depth) {
        if (t == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < trace.length && i < depth; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }

    /**
     * At most depth frames of the caller's stack, starting with the caller.
     */
    public static String getCallTrace(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < trace.length && i <= depth; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }

    public static void printCallTrace(int depth) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (int i = 1; i < trace.length && i <= depth; i++) {
            pw.println("\tat " + trace[i]);
        }
        pw.flush();
        System.err.print(sw);
    }

    public static synchronized void close() {
        closeHandler();
    }

    private static void closeHandler() {
        if (handler != null) {
            Logger.getLogger(logName).removeHandler(handler);
            handler.close();
            handler = null;
            logDir = null;
            logName = null;
        }
    }
}
