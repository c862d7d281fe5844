/*
 * Posted by ReceivedFilesLoadTask to append one file's name to the received list and update the
 * count label on the FX thread.
 */
package com.eldanex.apps.app.filetransfer;

import com.eldanex.base.service.IFile;

import java.util.Map;

final class ReceivedAddFileRunnable implements Runnable {
    private Map file;
    private ReceivedFilesLoadTask owner;
	ReceivedAddFileRunnable(ReceivedFilesLoadTask owner, Map file) {
		this.owner = owner;
		this.file = file;
	}
	
	@SuppressWarnings("unchecked")
	public final void run() {
		owner.controller.container.add(file.get(IFile.FILENAME)); // add immediately
		if(owner.controller.countActualReceived < owner.controller.countTotalFiles){
			owner.controller.filescount.setText(owner.controller.countActualReceived+ " of "+owner.controller.countTotalFiles);
		}else{
			owner.controller.filescount.setText(owner.controller.countTotalFiles+"");
		}
	}
}
