/*
 * Hands out java.util.logging loggers keyed by application name, each writing to a dated file in a
 * log directory, and caches them in a shared map so later calls for the same name get the already
 * configured logger. getLoggerAtPath takes the directory from its caller and adds a console
 * handler only if showConsoleLogs is set at that moment. getLogger reads the directory from the
 * log.dir entry of config/common.properties through PropertyManager, falls back to ./logs, turns
 * off parent handlers and always adds a console handler. Because the cache key is only the app
 * name, whichever method first sets up a name decides its file and handlers.
 */
package com.eldanex.common.util;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogUtil {
	/**
	 * Read only while getLoggerAtPath sets up a new logger, so changing it later has no effect on
	 * loggers already cached.
	 */
	public static boolean showConsoleLogs = false;
	/**
	 * The map is synchronized, and getLoggerAtPath and getLogger both do the lookup and setup under
	 * its lock.
	 */
	private static final Map<String, Logger> loggers= Collections.synchronizedMap(new HashMap<String, Logger>());
	public static Logger getLoggerAtPath(String path,String app){
		
		Logger logger = loggers.get(app);
		
		try{
		
			synchronized (loggers) {
					logger = loggers.get(app);
					if(logger == null){
						logger = Logger.getLogger(app);
						logger.setLevel(Level.ALL);
						FileUtil.createDataDir(path);
						// Runs before today's file is opened, so only leftovers from earlier runs
						// are removed; matching is by name prefix, so app "api" also clears empty
						// files of "apiserver".
						deleteEmptyLogFiles(path, app);
						Calendar today = Calendar.getInstance();
						// Calendar.MONTH is zero based, hence the +1: for app "api" on day 5 of
						// month index 2 the file is api-3-5-<year>.log, and append mode lets a
						// restart on the same day keep writing to it.
						FileHandler handler = new FileHandler(path+"/"+app+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DAY_OF_MONTH)+"-"+today.get(Calendar.YEAR)+".log",true);
						handler.setFormatter(new SimpleFormatter());
						logger.addHandler(handler);
						if(showConsoleLogs){
							ConsoleHandler consoleHandler = new ConsoleHandler();
							consoleHandler.setFormatter(new SimpleFormatter());
							logger.addHandler(consoleHandler);	
						}
						
						loggers.put(app, logger);
						System.out.println(">>>>>>>>>>>.1:"+app + " log file is at:"+path+"/"+app+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DAY_OF_MONTH)+"-"+today.get(Calendar.YEAR)+".log");
					}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// A failure during setup is reported on stderr. The logger is then returned without being cached,
		// so the next call runs the setup again.
		return logger;
	}
	
	public static Logger getLogger(String app){
		
		synchronized (loggers) {
			Logger logger = loggers.get(app);
			try{
				if(logger == null){
					logger = Logger.getLogger(app);
					logger.setLevel(Level.ALL);
					// Without this, records would also go to the root logger's handlers and appear
					// twice on the console alongside the console handler added below.
					logger.setUseParentHandlers(false);
					String logDir = PropertyManager.getInstance("config/common.properties",PropertyManager.class).get("log.dir"); //$NON-NLS-1$ //$NON-NLS-2$
					try{
						FileUtil.createDataDir(logDir);
						deleteEmptyLogFiles(logDir, app);
					}catch(Exception e){
						// Any failure creating or cleaning the configured directory, including a
						// missing log.dir entry, switches to a logs folder under the working
						// directory.
						File file = new File(".","logs");
						file.mkdirs();
						logDir = file.getAbsolutePath();
						System.err.println("!!!:"+logDir+", err:"+e.getMessage());
					}
					File logDirFile = new File(logDir);
					// Covers a directory that was accepted above but does not exist or cannot be
					// written; the new FileHandler would otherwise throw and leave the logger
					// uncached.
					if(!(logDirFile.exists()) || !(logDirFile.canWrite())){
						File file = new File(".","logs");
						file.mkdirs();
						logDir = file.getAbsolutePath();						
					}
					System.out.println("Eldanex logdir..:"+logDirFile.getAbsolutePath()+", exists?"+logDirFile.exists()+", writeable?"+logDirFile.canWrite());
					Calendar today = Calendar.getInstance();
					FileHandler handler = new FileHandler(logDir+"/"+app+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DAY_OF_MONTH)+"-"+today.get(Calendar.YEAR)+".log",true);
					handler.setFormatter(new SimpleFormatter());
					logger.addHandler(handler);
					ConsoleHandler consoleHandler = new ConsoleHandler();
					consoleHandler.setFormatter(new SimpleFormatter());
					logger.addHandler(consoleHandler);
					loggers.put(app, logger);
					System.out.println(">>>>>>>>>>.2:"+app + " log file is at:"+logDir+"/"+app+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DAY_OF_MONTH)+"-"+today.get(Calendar.YEAR)+".log");
				
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return logger;
		}
	}
	
	/**
	 * Deletes zero-length files for the app; listFiles gives null for a missing directory, and
	 * that failure, like any per-file one, is swallowed so cleanup never stops setup.
	 */
	private static void deleteEmptyLogFiles(String path,String app){
		try{
			File folder = new File(path);
			File[] logFiles = folder.listFiles();
			for (File file : logFiles) {
				try{
					if(file.isFile() && file.getName().startsWith(app)){
						if(file.length() == 0){
							file.delete();
						}
					}
				}catch(Exception e){}
			}
		}catch(Exception e){}		
		
	}
}
