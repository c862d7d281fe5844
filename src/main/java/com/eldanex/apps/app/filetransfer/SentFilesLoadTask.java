/*
 * Fetches a sent message's files on a background thread and stores the list and counters on its
 * controller. It posts one clear runnable, then one add runnable per file, to the FX thread;
 * runLater keeps that order. It then refreshes the reports panel.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.base.service.IFile;

import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;

final class SentFilesLoadTask extends Task<Void> {
    final MessageSentViewController controller;

    SentFilesLoadTask(MessageSentViewController controller) {
        this.controller = controller;
    }

    private Void loadFiles() throws Exception {
        try {
            controller.rcvd_files = controller.service.getFilesService().getFiles(controller.spaceid, IFile.STATUS,
                    true);
            // The list size becomes the total only when the service count was unavailable.
            if (!controller.totalCountfound) {
                controller.countTotalFiles = controller.rcvd_files.size();
            }

            Platform.runLater(new SentClearRunnable(this));
            for (Map file : controller.rcvd_files) {
                controller.countActualReceived++;

                Platform.runLater(new SentAddFileRunnable(this, file));
            }

            // Called on this background thread right after the row updates are queued, not after
            // they have run.
            controller.reportsController.refresh();
        } catch (Exception e) {
            // Printed, then rethrown so the task ends as failed; finally still releases
            // isRefreshing.
            e.printStackTrace();
            throw e;
        } finally {
            controller.isRefreshing.set(false);
        }
        return null;
    }

    protected final Void call() throws Exception {
        return loadFiles();
    }
}
