/*
 * Keeps one shared scheduler that runs Work items on a thread pool, keyed by each work's task
 * name, and builds lists of randomly timed job beans. scheduleWork first cancels any earlier
 * future under the same name. It then either starts a fixed-rate run at once, or schedules a
 * one-shot starter that, at the start time, begins the fixed-rate run and stores that future in
 * place of its own. The futures map is shared by these paths and is only touched inside methods or
 * blocks synchronized on the instance. stop cancels everything, shuts the pool down and clears the
 * singleton, so the next getInstance builds a fresh scheduler.
 */
package com.eldanex.common.util;

import com.eldanex.common.work.Work;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BasicScheduler {
    public enum PROPS {
        JOB, DAYOFWEEK, HOUR
    }

    /**
     * Maps a task name to the future of its current run, one entry per name, replaced on each
     * reschedule.
     */
    private final Map<String, Future> futures;
    private int poolSize = 5;
    ScheduledThreadPoolExecutor executor = null;
    private static BasicScheduler instance;

    private BasicScheduler() {
        futures = new HashMap<String, Future>();
        if (executor != null) {
            executor.shutdownNow();
        }
        // Core size is poolSize; poolSize << 1 sets the maximum to twice that, 10 for the default
        // 5.
        executor = new ScheduledThreadPoolExecutor(poolSize);
        executor.setMaximumPoolSize(poolSize << 1);
    }

    /**
     * Lazily creates the singleton, synchronized on the class so two first callers cannot build
     * two pools.
     */
    public static synchronized BasicScheduler getInstance() {
        if (instance == null) {
            instance = new BasicScheduler();
        }
        return instance;
    }

    /**
     * With a null startTime the work runs immediately and then every period; otherwise it starts
     * at startTime.
     */
    public synchronized void scheduleWork(final Work work, Calendar startTime, final long period, final TimeUnit unit) {
        cancelWork(work.getTaskName());
        if (startTime == null) {
            ScheduledFuture future = executor.scheduleAtFixedRate(work, 0, period, unit);
            if (futures.containsKey(work.getTaskName())) {
                try {
                    (futures.get(work.getTaskName())).cancel(true);
                } catch (Exception e) {
                }
            }
            futures.put(work.getTaskName(), future);
            return;
        }
        // Milliseconds until startTime, e.g. a start 30 minutes ahead gives 1,800,000.
        long delay = startTime.getTimeInMillis() - System.currentTimeMillis();
        if (delay < 0) {
            // start time already passed: run once now, then start the periodic run on the next day
            executor.schedule(work, 0L, TimeUnit.MILLISECONDS);
            // Calendar.add changes the caller's own Calendar object. For example, 08:00 today seen
            // at 09:00 becomes 08:00 tomorrow, a delay of 23 hours.
            startTime.add(Calendar.DATE, 1);
            delay = startTime.getTime().getTime() - System.currentTimeMillis();
        }
        // The starter's future is stored under the name so cancelWork can stop it before it fires;
        // when it fires it replaces that entry with the fixed-rate future.
        futures.put(work.getTaskName(), executor.schedule(new Runnable() {
            @Override
            public final void run() {
                // Locks the scheduler so this map update cannot interleave with scheduleWork,
                // cancelWork or stop.
                synchronized (BasicScheduler.this) {
                    ScheduledFuture future = executor.scheduleAtFixedRate(work, 0, period, unit);
                    if (futures.containsKey(work.getTaskName())) {
                        try {
                            futures.get(work.getTaskName()).cancel(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    futures.put(work.getTaskName(), future);
                }
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Runs the work once after the delay. Its future is not stored, so a later cancelWork for this
     * name cannot stop this run.
     */
    public void scheduleWorkAfterDelay(final Work work, final long delay, final TimeUnit unit) {
        cancelWork(work.getTaskName());
        try {
            executor.schedule(work, delay, unit);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("BasicScheduler.work:" + work + ", delay:" + executor);
        }
    }

    /**
     * Cancels every stored future with interruption and shuts the pool down at once. Because
     * executor is then null, this object cannot schedule again; getInstance builds a new one.
     */
    public synchronized void stop() {
        try {
            for (String key : futures.keySet()) {
                try {
                    (futures.get(key)).cancel(true);
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
        }
        futures.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        System.out.println("basic scheduler stopped");
        executor = null;
        instance = null;
    }

    /**
     * Builds itemCount job beans, each with a day of week from NumberUtil.getRandomNumber(1, 7)
     * and an hour from hourStart to hourEnd. The counter c keeps names distinct, e.g. prefix "p",
     * day 3, hour 14 on the first item gives "p-3-14-0".
     */
    public List<ItemBean> createWeeklySchedule(String prefix, int itemCount, int hourStart, int hourEnd) {
        List<ItemBean> lst = new ArrayList<ItemBean>();
        ItemBean bean = null;
        int c = 0;
        for (int i = 0; i < itemCount; i++) {
            int week = NumberUtil.getRandomNumber(1, 7);
            int hour = NumberUtil.getRandomNumber(hourStart, hourEnd);
            bean = new ItemBean(prefix + "-" + week + "-" + hour + "-" + (c++), PROPS.JOB.toString());
            bean.setProperty(PROPS.DAYOFWEEK.toString(), week);
            bean.setProperty(PROPS.HOUR.toString(), hour);
            lst.add(bean);
        }
        return lst;
    }

    /**
     * Same as the weekly builder, but every bean gets the given dayofweek; only the hour is
     * random.
     */
    public List<ItemBean> createDailySchedule(String prefix, int itemCount, int dayofweek, int hourStart, int hourEnd) {
        List<ItemBean> lst = new ArrayList<ItemBean>();
        ItemBean bean = null;
        int c = 0;
        for (int i = 0; i < itemCount; i++) {
            int hour = NumberUtil.getRandomNumber(hourStart, hourEnd);
            bean = new ItemBean(prefix + "-" + dayofweek + "-" + hour + "-" + (c++), PROPS.JOB.toString());
            bean.setProperty(PROPS.DAYOFWEEK.toString(), dayofweek);
            bean.setProperty(PROPS.HOUR.toString(), hour);
            lst.add(bean);
        }
        return lst;
    }

    /**
     * Cancels with interruption. For an unknown name, get returns null and the resulting exception
     * is swallowed, so nothing happens; the map entry is never removed here.
     */
    public synchronized void cancelWork(String name) {
        try {
            futures.get(name).cancel(true);
        } catch (Exception ex) {
        }
    }
}
