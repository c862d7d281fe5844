/*
 * Fetches a received message's files on a background thread and stores the list and counters on
 * its controller. It then posts one clear runnable and one add runnable per file; runLater keeps
 * that order, so old rows go before new ones appear.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.base.service.IFile;

import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;

final class ReceivedFilesLoadTask extends Task<Void> {
	final MessageReceivedViewController controller;

	 ReceivedFilesLoadTask(MessageReceivedViewController controller) {
		this.controller = controller;
	}

	private Void loadFiles() throws Exception {
		try {
			controller.rcvd_files = controller.service.getFilesService().getFiles(controller.spaceid, IFile.MODIFIED, true);
			// The list size becomes the total only when the service count was unavailable.
			if(!controller.totalCountfound){
				controller.countTotalFiles = controller.rcvd_files.size();
			}
			
			Platform.runLater(new ReceivedClearRunnable(this));
			for (Map file : controller.rcvd_files) {
				controller.countActualReceived++;
				Platform.runLater(new ReceivedAddFileRunnable(this, file));
			}
		} catch (Exception e) {
			// Printed, then rethrown so the task ends as failed; finally still releases
			// isRefreshing, as soon as the updates are queued.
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
