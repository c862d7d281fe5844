/*
 * Sends event hits to the Google Analytics collect endpoint by HTTP POST, queued as work instead
 * of sent by the caller. The static sendEventWork overloads wrap their arguments in an EventWork
 * and add it to one shared WorkPool, created with 1 on first use and dropped by close. When the
 * work runs, it builds a fresh GoogleAnalytics, merges the default v, tid and cid parameters with
 * the event fields, and posts them through HttpConnStd. Send failures are swallowed inside the
 * work, so callers never see them.
 */
package com.eldanex.common.util;

import com.eldanex.common.work.Work;
import com.eldanex.common.work.WorkPool;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAnalytics {

    private String trackingId;
    private String clientId;
    String endpoint = "http://www.google-analytics.com/collect";
    Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Copied into every hit: protocol version v=1, tracking id tid and, only from the two-argument
     * constructor, client id cid.
     */
    Map<String, String> defaultParams = new LinkedHashMap<String, String>();
    /**
     * Shared by all instances and static calls; null until first use and again after close.
     */
    private static WorkPool workPool;

    /**
     * Building an instance also creates the shared pool if it is absent.
     */
    public GoogleAnalytics(String trackingid, String clientid) {
        ensureWorkPool();
        defaultParams.put("v", "1");
        defaultParams.put("tid", trackingid);
        defaultParams.put("cid", clientid);
    }

    public GoogleAnalytics(String trackingid) {
        ensureWorkPool();
        defaultParams.put("v", "1");
        defaultParams.put("tid", trackingid);
    }

    private static void ensureWorkPool() {
        if (workPool == null) {
            workPool = new WorkPool(1);
        }
    }

    /**
     * Hit type t=event with category ec and action ea, posted with a timeout argument of 10000;
     * the null and -1 arguments are passed as they stand.
     */
    private void sendEvent(String cat, String action) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.putAll(defaultParams);
        params.put("t", "event");
        params.put("ec", cat);
        params.put("ea", action);
        HttpConnStd.getInstance().executePost(endpoint, headers, params, 10000, null, -1);
    }

    /**
     * Adds label el and value ev as a decimal string, e.g. 5 becomes "5".
     */
    private void sendEventWithLabel(String cat, String action, String label, int value) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.putAll(defaultParams);
        params.put("t", "event");
        params.put("ec", cat);
        params.put("ea", action);
        params.put("el", label);
        params.put("ev", Integer.toString(value));
        HttpConnStd.getInstance().executePost(endpoint, headers, params, 10000, null, -1);
    }

    /**
     * Builds the same parameters as sendEvent; EventWork uses this pair of methods when a client
     * id is set.
     */
    private void postEvent(String cat, String action) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.putAll(defaultParams);
        params.put("t", "event");
        params.put("ec", cat);
        params.put("ea", action);
        HttpConnStd.getInstance().executePost(endpoint, headers, params, 10000, null, -1);
    }

    private void postEventWithLabel(String cat, String action, String label, int value) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.putAll(defaultParams);
        params.put("t", "event");
        params.put("ec", cat);
        params.put("ea", action);
        params.put("el", label);
        params.put("ev", Integer.toString(value));
        HttpConnStd.getInstance().executePost(endpoint, headers, params, 10000, null, -1);
    }

    /**
     * id is the tracking id; the hit carries no client id.
     */
    public static void sendEventWork(String id, String category, String action) {
        ensureWorkPool();
        workPool.addWork(new EventWork(id, category, action));
    }

    public static void sendEventWork(String id, String category, String action, String label, int value) {
        ensureWorkPool();
        workPool.addWork(new EventWork(id, category, action, label, value));
    }

    /**
     * With four strings the client id comes first, then the tracking id.
     */
    public static void sendEventWork(String clientid, String id, String category, String action) {
        ensureWorkPool();
        workPool.addWork(new EventWork(clientid, id, category, action));
    }

    public static void sendEventWork(String clientid, String id, String category, String action, String label, int value) {
        ensureWorkPool();
        workPool.addWork(new EventWork(clientid, id, category, action, label, value));
    }

    /**
     * Closes and clears the pool, so the next sendEventWork or constructor creates a new one.
     */
    public static void close() {
        if (workPool != null) {
            workPool.close();
        }
        workPool = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * One queued hit: builds a GoogleAnalytics for the tracking id (and client id, when given) and
     * sends the event, with its label and value when given.
     */
    static final class EventWork implements Work {
        private final String clientid;
        private final String id;
        private final String category;
        private final String action;
        private final String label;
        /**
         * value is sent only when label is non-null; the constructors without a label set 0.
         */
        private final int value;

        EventWork(String id, String category, String action) {
            this(null, id, category, action, null, 0);
        }

        EventWork(String id, String category, String action, String label, int value) {
            this(null, id, category, action, label, value);
        }

        EventWork(String clientid, String id, String category, String action) {
            this(clientid, id, category, action, null, 0);
        }

        EventWork(String clientid, String id, String category, String action, String label, int value) {
            this.clientid = clientid;
            this.id = id;
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        /**
         * Built from category and action only, so hits with the same pair share a task name.
         */
        @Override
        public String getTaskName() {
            return "GoogleAnalytics:" + category + ":" + action;
        }

        /**
         * A null clientid selects the constructor without cid, so that hit has no client id. A
         * non-null label adds label and value, and any exception ends the run quietly.
         */
        @Override
        public void run() {
            try {
                if (clientid == null) {
                    GoogleAnalytics ga = new GoogleAnalytics(id);
                    if (label == null) {
                        ga.sendEvent(category, action);
                    } else {
                        ga.sendEventWithLabel(category, action, label, value);
                    }
                } else {
                    GoogleAnalytics ga = new GoogleAnalytics(id, clientid);
                    if (label == null) {
                        ga.postEvent(category, action);
                    } else {
                        ga.postEventWithLabel(category, action, label, value);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Queues one test event, polls once a second until the pool reports no pending tasks, closes
     * it, then waits for one byte on standard input.
     */
    public static void main(String args[]) throws Exception {
        GoogleAnalytics ga = new GoogleAnalytics("UA-XXXXXXXX-X", UUID.randomUUID().toString());
        GoogleAnalytics.sendEventWork("UA-XXXXXXXX-X", "Usage", "NEWAC");
        while (workPool.getPendingTasks() > 0) {
            Thread.sleep(1000);
        }
        workPool.close();
        int in = System.in.read();
        System.out.println("Exiting:" + in);

    }
}
