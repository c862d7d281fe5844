/*
 * Opens the file behind a thumbnail link when it is clicked. It looks up the current file record
 * by its id in the controller's space. It opens that record's URI, or the URI from the map it was
 * built with when the lookup is empty.
 */
package com.eldanex.apps.util.thumbnails;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class OpenFileHandler implements EventHandler<ActionEvent>{

	private Map fileMap;
	private ThumbnailsTask outer;
	
	OpenFileHandler(ThumbnailsTask outer,Map fileMap) {
		this.outer=outer;
        this.fileMap = fileMap;
    }

	private void openFile() {
		
		try {

			Map file = DesktopApp.getService().getFilesService().getFile(outer.controller.spaceid, (String) fileMap.get(IFile.FILEID));
			File file_to_open= null;
			
			if(file!=null && !file.isEmpty()) file_to_open= new File((String) file.get(IFile.URI));
			else file_to_open = new File((String) fileMap.get(IFile.URI));
			
			// A file that is not on disk yet gets an info message instead of a browser call.
			if(file_to_open.exists()) DesktopApp.openBrowser(file_to_open.toURI());
			else DesktopApp.showInfo("File has not been received yet.");

		} catch (Exception ex) {

			// Any failure in the lookup or in opening the file is shown to the user as an error.
			DesktopApp.showError(ex.getMessage());
		}
		
	}

	@Override
	public final void handle(ActionEvent event) {
		openFile();
		
	}

}
