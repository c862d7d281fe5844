/*
 * Publishes SessionTimer under a service-package name. Its only constructor hands all five
 * arguments to SessionTimer unchanged.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.impl.SessionTimer;
import com.eldanex.core.persistence.IPersistenceService;

/**
 * Light weight version of Eldanex.
 */
public class EldanexLite extends SessionTimer {

    /**
     * The time limit, callback and exitOnDone flag are interpreted entirely by SessionTimer.
     */
    public EldanexLite(IPersistenceService persistenceService, IPlatformService platformService, int maxTimeToFunctInSec, ICallback callback, boolean exitOnDone) throws Exception {
        super(persistenceService, platformService, maxTimeToFunctInSec, callback, exitOnDone);
    }
}
