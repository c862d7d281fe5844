/*
 * Adds one thumbnail image view to the controller's container. ThumbnailsTask posts it through
 * Platform.runLater so the change runs on the JavaFX thread, and any exception is swallowed,
 * leaving the image out.
 */
package com.eldanex.apps.util.thumbnails;

import javafx.scene.image.ImageView;

@SuppressWarnings("rawtypes")
final class AddThumbnailRunnable implements Runnable {
	private ImageView view;
	private ThumbnailsTask outer;
    AddThumbnailRunnable(ThumbnailsTask outer,ImageView imageView) {
        this.outer= outer;
        this.view = imageView;
    }

    @Override
    public final void run() {
    	try {
        outer.controller.thumbnailsContainer.getChildren().add(view);
    	}catch(Exception ex) {
    		
    	}
    }
}
