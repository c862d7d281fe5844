/*
 * Relays the CHECKUPDATE event to DesktopApp.checkUpdateAsync, which starts a background update
 * check; every other event value is ignored.
 */
package com.eldanex.apps;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;

final class CheckUpdateCallback implements ICallback {
    private DesktopApp desktopApp;

    CheckUpdateCallback(DesktopApp desktopApp) {
        this.desktopApp = desktopApp;
    }

    @Override
    public void handleEvent(Object event, Object data) {
        // An event that is not an IEvent.EVENT value makes this cast throw ClassCastException.
        switch ((IEvent.EVENT) event) {
            case CHECKUPDATE:
                this.desktopApp.checkUpdateAsync();
                break;
            default:
                break;
        }
    }
}
