/*
 * Exposes one shared message queue manager, created when the class loads, whose getQ, getQueues
 * and close calls pass straight to MessageQueueManager.
 */
package com.eldanex.base.util;

import com.eldanex.base.file.MessageQueueManager;

import java.util.Collection;

/**
 * Singleton message queue
 * 
 *
 */
public class MessageQ extends MessageQueueManager {
    
    public final static MessageQ MQ = new MessageQ();
    
    public static MessageQ getInstance() {
        return MQ;
    }

    public Queue getQ(String qName) throws Exception {
        return super.getQ(qName);
    }
    
    public Collection getQueues() {
        return super.getQueues();
    }
    
    public void close() {
        super.close();   
    }
}
