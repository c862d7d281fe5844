/*
 * Adds one hyperlink to the controller's thumbnail container. ThumbnailsTask posts it through
 * Platform.runLater so the scene change happens on the JavaFX thread, and any exception just
 * leaves the link out.
 */
package com.eldanex.apps.util.thumbnails;

import javafx.scene.control.Hyperlink;

final class AddLinkRunnable implements Runnable {
	private Hyperlink link;
	private ThumbnailsTask outer;
	AddLinkRunnable(ThumbnailsTask outer,Hyperlink link) {
		this.outer=outer;
        this.link = link;
    }

    @Override
    public void run() {

        try {
        	outer.controller.thumbnailsContainer.getChildren().add(link);
        }catch(Exception ex) {
        	
        }
        
    }
}
