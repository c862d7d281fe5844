/*
 * Process-wide scheduler around one ScheduledThreadPoolExecutor, which tracks each task by name in
 * scheduledWorkMap so that scheduling a name again cancels its previous task. Work can repeat from
 * now, repeat from a calendar start time, or run once after a delay, and every method that changes
 * the map synchronizes on the instance. close cancels everything, shuts the pool down and clears
 * the singleton, so the next getInstance builds a new one. runNow is a separate static check of
 * the current hour against a weekday and hour window string.
 */
package com.eldanex.base.service;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SchedulerService {

    public enum PROPS{
        JOB,DAYOFWEEK,HOUR;
    }

    private static SchedulerService instance = null;
    int corePoolSize = 5;
    ScheduledThreadPoolExecutor execSvc;

    private final Map<String, Future> scheduledWorkMap = new HashMap<>();

    public static synchronized SchedulerService getInstance() {
        // To ensure only one instance is created
        if (instance == null) {
            instance = new SchedulerService();
        }
        return instance;
    }

    private SchedulerService() {
        execSvc = new ScheduledThreadPoolExecutor(corePoolSize);
        // Core size 5 and maximum 5 << 2 = 20 threads. Removal on cancel drops cancelled tasks
        // from the queue right away instead of leaving them there until their time.
        execSvc.setMaximumPoolSize(corePoolSize << 2);
        execSvc.setRemoveOnCancelPolicy(true);
    }

    public synchronized void scheduleWork(final String name, final Runnable work, Calendar calendar,final long period,final TimeUnit unit) {
        cancelWork(name);

        // With no calendar, the work repeats at the fixed period, starting immediately.
        if (calendar == null) {
            ScheduledFuture sched = execSvc.scheduleAtFixedRate(work, 0, period, unit);
            if (scheduledWorkMap.containsKey(name)) {
                try {
                    scheduledWorkMap.get(name).cancel(true);
                } catch (Exception ex) {
                }
            }
            scheduledWorkMap.put(name, sched);
            return;
        } else {
            long secs = 0;
            // The delay is in milliseconds despite the variable's name. If the calendar time has
            // passed, the work runs once now, with no name tracking, and the start moves one day
            // ahead: a target of 08:00 seen at 09:30 gives 22.5 h, which is 81,000,000 ms. The add
            // changes the caller's Calendar object.
            if ((secs = calendar.getTimeInMillis() - System.currentTimeMillis()) < 0) {
                execSvc.schedule(work, 0, TimeUnit.MILLISECONDS);
                calendar.add(Calendar.DATE, 1);
                secs = calendar.getTime().getTime() - System.currentTimeMillis();
            }
            //schedule at correct time
            final Future[] pending = new Future[1];
            pending[0] = execSvc.schedule(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("B.SCH:"+name);
                    synchronized (SchedulerService.this) {
                        if (pending[0].isCancelled()) {
                            return;
                        }
                        ScheduledFuture scheduledFuture = execSvc.scheduleAtFixedRate(work, 0, period, unit);

                        if (scheduledWorkMap.containsKey(name)) {
                            try {
                                scheduledWorkMap.get(name).cancel(true);
                            } catch (Exception ex) {
                            }
                        }
                        // The repeating task replaces the launcher as this name's entry, so a
                        // later cancelWork stops the repetition.
                        scheduledWorkMap.put(name, scheduledFuture);
                    }
                }
            }, secs, TimeUnit.MILLISECONDS);
            // Until launch the name maps to the launcher, so cancelling before the start time
            // prevents the repetition entirely.
            scheduledWorkMap.put(name, pending[0]);
        }
    }


    public synchronized void scheduleWorkAfterDelay(final String name, final Runnable work,final long period,final TimeUnit unit) {
        cancelWork(name);
        try {
            // Despite its name, period is the one-shot delay here, and any exception from
            // scheduling is swallowed.
            ScheduledFuture scheduledFuture = execSvc.schedule(work, period, unit);
            scheduledWorkMap.put(name, scheduledFuture);
        }catch (Exception ex){}

    }





    public synchronized void close() {
        try {
            for (String name : scheduledWorkMap.keySet()) {
                try {
                    scheduledWorkMap.get(name).cancel(true);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        scheduledWorkMap.clear();

        if (execSvc != null) {
            execSvc.shutdownNow();
        }

        int counter = 0;
        try {
            // Waits in 2 s steps for running tasks to finish and gives up after 15 sleeps, which
            // is 30 s.
            while (execSvc.getActiveCount() > 0 && counter < 30000) {
                Thread.currentThread().sleep(2000);
                counter += 2000;
            }
        } catch (Exception ex) {
        }

        execSvc = null;
        // Clearing the singleton makes the next getInstance create a fresh pool.
        instance = null;

    }

    public synchronized void cancelWork(String name) {
        try {
            // An unknown name gives a null entry whose NullPointerException is swallowed, so the
            // call does nothing. A cancelled entry stays in the map.
            scheduledWorkMap.get(name).cancel(true);
        } catch (Exception ex) {
        }
    }



    public static boolean runNow(final String weekdayhours){
        return runNow(LocalDateTime.now(),weekdayhours);
    }

    /**
     *
     * @param now local date obj
     * @param weekdayhours comma separated weekday and hour ranges, e.g. M0-12,M15-23,Tu1-6
     * @return run now or not
     */
    public static boolean runNow(final LocalDateTime now, final String weekdayhours){
        // Within a matching entry the start hour is inclusive and the end hour exclusive. With
        // M0-12,M15-23,Tu1-6, Monday 14:30 matches neither M entry and returns false, while Monday
        // 15:30 returns true. A null or empty string returns true, and so does any parse failure,
        // such as a missing dash. A day with no entry returns false.
        boolean ret = false;
        try {
            if (weekdayhours != null && !weekdayhours.isEmpty()) {
                String[] wdh = weekdayhours.split(",");

                DayOfWeek day = now.getDayOfWeek();
                String dayStr = "N";
                switch (day) {

                    case SUNDAY:
                        dayStr = "Su";;
                        break;

                    case MONDAY:
                        dayStr = "M";
                        break;
                    case TUESDAY:
                        dayStr = "Tu";
                        break;
                    case WEDNESDAY:
                        dayStr = "W";
                        break;
                    case THURSDAY:
                        dayStr = "Th";
                        break;
                    case FRIDAY:
                        dayStr = "F";
                        break;
                    case SATURDAY:
                        dayStr = "Sa";
                        break;
                }

                for (int i=0;i<wdh.length;i++){
                    // Prefix matching is enough because no day code is a prefix of another, as
                    // with Tu and Th.
                    if (wdh[i].startsWith(dayStr)){
                        String wd = wdh[i];
                        int start = Integer.parseInt(wd.substring(dayStr.length(),wd.indexOf("-")));
                        int end = Integer.parseInt(wd.substring(wd.indexOf("-")+1));
                        ret = now.getHour()>=start&&now.getHour()<end;
                        if (ret) {
                            break;
                        }
                    }
                }

            }else{
                ret = true;
            }
        }catch (Exception ex){
            ret = true;
        }
        return ret;
    }
}
