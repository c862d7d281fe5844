/*
 * Gates EventBus behind an active flag: init starts the bus and then marks the service active, and
 * close shuts the bus and marks it inactive. While the service is inactive, publishing,
 * subscribing and unsubscribing throw RuntimeException, and getPendingCount reports 0 without
 * asking the bus.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventService {

    /**
     * Starts false, so every call except init, close and getPendingCount throws until init has
     * run.
     */
    private final static AtomicBoolean isActive = new AtomicBoolean(false);

    /**
     * Synchronized so init and close cannot interleave; the flag is set only after EventBus.init
     * returns, so a failing init leaves the service inactive.
     */
    public synchronized static void init() {
        EventBus.init();
        isActive.set(true);
    }

    /**
     * The flag is cleared only after EventBus.close returns, so if close throws the service stays
     * marked active.
     */
    public synchronized static void close() {
        EventBus.close();
        isActive.set(false);
    }

    public static void publish(IEvent.EVENT type, Object source) {
        if (isActive.get()) {
            EventBus.publish(type, source);
        } else {
            throw new RuntimeException("Event service is closed");
        }
    }

    public static void publishNow(IEvent.EVENT type, Object source) {
        if (isActive.get()) {
            EventBus.publishNow(type, source);
        } else {
            throw new RuntimeException("Event service is closed");
        }
    }

    public static void eventPublishSync(IEvent.EVENT type, Object source) {
        if (isActive.get()) {
            EventBus.publishSync(type, source);
        } else {
            throw new RuntimeException("Event service is closed");
        }
    }

    public static void subscribe(IEvent.EVENT type, ICallback instance) {
        if (isActive.get()) {
            EventBus.subscribe(type, instance);
        } else {
            throw new RuntimeException("Event service is closed");
        }
    }

    public static void unSubscribe(IEvent.EVENT type, ICallback instance) {
        if (isActive.get()) {
            EventBus.unSubscribe(type, instance);
        } else {
            throw new RuntimeException("Event service is closed");
        }
    }

    public static int getPendingCount() {
        if (isActive.get()) {
            return EventBus.getPendingCount();
        } else {
            return 0;
        }
    }
    
}
