package com.eldanex.common.work;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of daemon threads running the added work in the order it was added.
 */
public class WorkPool {
    private final ThreadPoolExecutor executor;

    public WorkPool(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "WorkPool");
            t.setDaemon(true);
            return t;
        });
    }

    public void addWork(Work work) {
        executor.execute(work);
    }

    /**
     * Work waiting or running.
     */
    public int getPendingTasks() {
        return executor.getQueue().size() + executor.getActiveCount();
    }

    /**
     * Work already added still runs; nothing more is taken.
     */
    public void close() {
        executor.shutdown();
    }
}
