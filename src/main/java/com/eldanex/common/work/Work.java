package com.eldanex.common.work;

/**
 * A job for BasicScheduler or WorkPool, known by its task name.
 */
public interface Work extends Runnable {
    public String getTaskName();
}
