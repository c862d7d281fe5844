/*
 * Empties the sent file list on the FX thread so a reload starts from no rows.
 */
package com.eldanex.apps.app.filetransfer;

final class SentClearRunnable implements Runnable {
    private SentFilesLoadTask owner;

    SentClearRunnable(SentFilesLoadTask owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.controller.container.clear();
    }
}
