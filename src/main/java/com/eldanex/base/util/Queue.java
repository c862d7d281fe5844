/*
 * Local named queue whose size is given at construction; each method, including the plain, timed
 * and until-available get variants and the plain and prioritized add, passes straight through to
 * BaseQueue.
 */
package com.eldanex.base.util;

import com.eldanex.base.file.BaseQueue;

import java.util.concurrent.TimeUnit;

/**
 * Local Queue implementation
 * 
 */
public class Queue extends BaseQueue {

    /**
     * @param qname
     * @param size
     */
    public Queue(String qname, int size) {
        super(qname, size);
    }

    public Object get() throws Exception {
        return super.get();
    }

    /**
     * The timeout is given as a duration plus its unit, for example 5 and TimeUnit.SECONDS.
     */
    public Object get(long duration, TimeUnit unit) throws Exception {
        return super.get(duration, unit);
    }

    public Object getUntilAvailable() throws Exception {
        return super.getUntilAvailable();
    }

    public void add(Object m) {
        super.add(m);
    }

    public void close() {
        super.close();
    }

    public int size() {
        return super.size();
    }

    public void add(Object m, int priority) {
        super.add(m, priority);
    }

    public void print() {
        super.print();
    }

    public boolean contains(Object msg) {
        return super.contains(msg);
    }
}
