package com.eldanex.base.file;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.LogService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Hands events to their subscribers: publish queues the event for one dispatcher thread (events
 * arrive in order), publishNow delivers it at once on a thread of its own, publishSync delivers
 * it on the caller's thread. A subscriber that throws does not stop the others.
 */
public class EventBus {

    private static final Map<IEvent.EVENT, List<ICallback>> subscribers = new ConcurrentHashMap<>();
    private static final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private static final AtomicInteger pending = new AtomicInteger();
    private static ExecutorService dispatcher;
    private static ExecutorService immediate;

    private EventBus() {
    }

    public static synchronized void init() {
        if (dispatcher != null) {
            return;
        }
        dispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "EventBus"));
        immediate = Executors.newCachedThreadPool(r -> daemon(r, "EventBus-now"));
        dispatcher.execute(EventBus::dispatch);
    }

    /**
     * Stops delivery and drops the events still queued; subscriptions stay.
     */
    public static synchronized void close() {
        if (dispatcher == null) {
            return;
        }
        dispatcher.shutdownNow();
        immediate.shutdownNow();
        dispatcher = null;
        immediate = null;
        queue.clear();
        pending.set(0);
    }

    public static void publish(IEvent.EVENT type, Object source) {
        pending.incrementAndGet();
        queue.add(new Object[] {type, source});
    }

    public static void publishNow(IEvent.EVENT type, Object source) {
        ExecutorService ex = immediate;
        if (ex != null) {
            ex.execute(() -> deliver(type, source));
        }
    }

    public static void publishSync(IEvent.EVENT type, Object source) {
        deliver(type, source);
    }

    public static void subscribe(IEvent.EVENT type, ICallback instance) {
        subscribers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        ((CopyOnWriteArrayList<ICallback>) subscribers.get(type)).addIfAbsent(instance);
    }

    public static void unSubscribe(IEvent.EVENT type, ICallback instance) {
        List<ICallback> list = subscribers.get(type);
        if (list != null) {
            list.remove(instance);
        }
    }

    /**
     * Events queued by publish and not yet delivered.
     */
    public static int getPendingCount() {
        return pending.get();
    }

    private static void dispatch() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Object[] event = queue.take();
                try {
                    deliver((IEvent.EVENT) event[0], event[1]);
                } finally {
                    pending.decrementAndGet();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(IEvent.EVENT type, Object source) {
        List<ICallback> list = subscribers.get(type);
        if (list == null) {
            return;
        }
        for (ICallback callback : list) {
            try {
                callback.handleEvent(type, source);
            } catch (Exception e) {
                LogService.log("event " + type + " failed in " + callback + ": " + e.getMessage(), Level.WARNING);
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
