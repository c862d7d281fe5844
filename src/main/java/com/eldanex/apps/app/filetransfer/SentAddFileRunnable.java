/*
 * Posted by SentFilesLoadTask to append one file's name to the sent list and update the count
 * label on the FX thread.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.base.service.IFile;

import java.util.Map;

final class SentAddFileRunnable implements Runnable {
    private Map file;
    private SentFilesLoadTask owner;

    SentAddFileRunnable(SentFilesLoadTask owner, Map file) {
        this.owner = owner;
        this.file = file;
    }

    /**
     * Reads the counters at run time: with 2 counted and a total of 4 the label reads "2 of 4",
     * and at or past the total it shows just "4".
     */
    public final void run() {
        owner.controller.container.add(file.get(IFile.FILENAME)); // add
																	// immediately
        if (owner.controller.countActualReceived < owner.controller.countTotalFiles) {
            owner.controller.filescount
                    .setText(owner.controller.countActualReceived + " of " + owner.controller.countTotalFiles);
        } else {
            owner.controller.filescount.setText(owner.controller.countTotalFiles + "");
        }
    }
}
