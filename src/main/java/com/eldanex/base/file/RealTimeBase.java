package com.eldanex.base.file;

/**
 * Base of RealTimeService; nothing in the program uses it yet, so it holds no behaviour.
 */
public class RealTimeBase {
    public RealTimeBase() throws Exception {
    }
}
