/*
 * Exposes RealTimeBase as a service-package class; construction only runs the base constructor.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.RealTimeBase;

public class RealTimeService extends RealTimeBase {
    public RealTimeService() throws Exception {
        super();
    }
}
