/*
 * Writes batches of random-content text files into a directory on a recurring schedule. The
 * constructor creates the directory and registers a job named filegen with the minutes interval.
 * Each run writes fileCount files of sizeInBytes random characters and pauses after each one, and
 * stop cancels the job by that same name. main passes six command-line arguments to the
 * constructor.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Generate random content files
 * 
 *
 */
public class RandomFileGenerator {

    public RandomFileGenerator(String filePrefix, File destDir, int minutes, int fileCount, long delayInMillis, int size) {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        startAddRandomFileWork(filePrefix, destDir, minutes, fileCount, delayInMillis, size);
    }

    private void startAddRandomFileWork(final String filePrefix, final File destDir, int minutes, final int fileCount, final long delayInMillis, final int sizeInBytes) {
        destDir.mkdirs();
        SchedulerService.getInstance().scheduleWork("filegen", new Runnable() {
            
            public void run() {
                for (int i = 0; i < fileCount; ++i) {
                    // Names carry the formatted time and the index within the batch, so two
                    // writes with the same formatted time go to separate files.
                    File randomFile = new File(destDir, filePrefix + "-" + TimeUtil.getDayMonthYearHourMinSec(new Date()) + "-" + i + ".txt");
                    try {
                        IOService.writeStringToFile(IOService.getRandomString(sizeInBytes), randomFile);
                        // A delay of zero or less falls back to 2000 ms, and the pause follows the
                        // last file too, so with fileCount 3 and delay 0 one run takes at least
                        // about 6 seconds.
                        if (delayInMillis > 0) {                        
                             Thread.sleep(delayInMillis);
                        } else {
                            Thread.sleep(2000);
                        }
                        Thread.yield();
                    } catch (Exception exception) {
                        // Any failure, including an interrupted sleep, is logged and ends the
                        // current batch.
                        LogService.log("filegen job exited", Level.WARNING);
                        break;
                    }
                }
            }
        }, null, minutes, TimeUnit.MINUTES);
    }

    public void stop() {
        SchedulerService.getInstance().cancelWork("filegen");
    }

    public static void main(String args[]) throws Exception {
        // String filePrefix, File destDir, int minutes, int fileCount, long delayInMillis, int size
        if (args.length < 6) {
            // With fewer than six arguments, it fails before any directory or job is created.
            throw new Exception("Usage: String filePrefix, File destDir, int minutes, int fileCount, long delayInMillis, int size");
        }
        try {
            new RandomFileGenerator(args[0], new File(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Long.parseLong(args[4]), Integer.parseInt(args[5]));
        } catch (Exception e) {
            // A parsing error is replaced by the usage message, and the original exception is
            // dropped.
            throw new Exception("Usage: String filePrefix, String destDir, int minutes, int fileCount, long delayInMillis, int sizeInBytes");
        }
    }
}
