/*
 * Lazily created singleton around one TransferQueue. init must run before start, the queue
 * accessors and getInProgressCount: setHandler is ignored before init, and the others throw. stop
 * discards the queue, so init is needed again before a restart.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.TransferQueue;
import com.eldanex.base.util.TransferBean;

import java.util.Collection;

public class TransfersService {
    private static TransfersService thisinstance;
    private TransferQueue instance;

    private boolean isStarted = false;

    public static final TransfersService getInstance() {
        if (thisinstance == null) {
            thisinstance = new TransfersService();
        }
        return thisinstance;
    }

    private TransfersService() {
    }

    public void init(int maxItems) {
        // Later init calls keep the existing queue and ignore a new maxItems.
        if (instance == null) {
            instance = new TransferQueue(maxItems);
        }
    }

    public void setHandler(ICallback<IEvent.EVENT, TransferBean> handler) {
        if (instance != null)
            instance.setHandler(handler);
    }

    public void start() {
        // The flag makes repeated start calls start the queue only once.
        if (!isStarted) {
            instance.start();
            isStarted = true;
        }
    }

    public void stop() {
        try {
            instance.stop();
        } catch (Exception ex) {
            return;
        } finally {
            isStarted = false;
            instance = null;
        }
    }

    @Deprecated
    public Collection<TransferBean> get() {
        return instance.getItems();
    }

    public Collection<TransferBean> getReverse() {
        return instance.getReverse();
    }

    public void clear() {
        instance.clear();
    }

    public boolean isStarted() {
        return isStarted;
    }

    public int getInProgressCount(){
        return instance.getInProgressCount();
    }

}
