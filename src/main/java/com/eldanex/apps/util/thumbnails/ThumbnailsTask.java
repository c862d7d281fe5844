/*
 * A background task that builds thumbnail nodes for every entry in the controller's file list. A
 * file with an existing thumbnail becomes a drop-shadowed image that opens the file on a primary
 * click. Any other file becomes a hyperlink with its name, handled by OpenFileHandler. Nodes are
 * created on the worker thread, and only their insertion is posted to the JavaFX thread. Because
 * runLater runs its tasks in order, nodes appear in list order.
 */
package com.eldanex.apps.util.thumbnails;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

@SuppressWarnings("rawtypes")
final class ThumbnailsTask extends Task<Void> {

	/**
	 * Package-visible so the runnables and OpenFileHandler can reach the container and spaceid
	 * through this task.
	 */
	final SmallThumbnailsController controller;

	ThumbnailsTask(SmallThumbnailsController controller) {
		this.controller = controller;
	}

	private Void buildThumbnails() throws Exception {

		try {

			for (Map item : controller.files) {
				try {

					// A null URI makes the File constructor throw NullPointerException; the
					// per-item catch prints it and moves on to the next file.
					File file = new File((String) item.get(IFile.URI));

					File thumbFile = DownloadService.getThumbnailFile(file);

					if (thumbFile.exists()) {

						Image ic = new Image(thumbFile.toURI().toURL().toString());
						Image thumbnail = new Image(thumbFile.toURI().toURL().toString(), 320, 1600, true, true);

						ImageView imageView = new ImageView();

						imageView.setImage(thumbnail);
						imageView.setEffect(new DropShadow(20, Color.BLACK));
						imageView.setPreserveRatio(true);

						imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
							MouseButton button = event.getButton();

							if (button == MouseButton.PRIMARY) {

								try {
									// Unlike OpenFileHandler, the image click has no fallback to
									// the item's own URI and no check that the file exists.
									Map file_item = DesktopApp.getService().getFilesService().getFile(controller.spaceid,
											(String) item.get(IFile.FILEID));
									File fileToOpen = new File((String) file_item.get(IFile.URI));
									DesktopApp.openBrowser(fileToOpen.toURI());

								} catch (Exception ex) {

									DesktopApp.showError(ex.getMessage());
								}
								event.consume();
							}

						});

						Platform.runLater(new AddThumbnailRunnable(this, imageView));

					} else {

						// Without a thumbnail, a link stands in for the image; its handler checks
						// that the file exists before opening it.
						Hyperlink linkView = new Hyperlink();
						Tooltip tip = new Tooltip();
						tip.setText(file.getName());
						linkView.setTooltip(tip);

						linkView.setText(file.getName());

						linkView.setWrapText(true);
						linkView.setOnAction(new OpenFileHandler(this, item));

						Platform.runLater(new AddLinkRunnable(this, linkView));

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
		}

		// Task<Void> needs a return value, and null is the only Void value.
		return null;
	}

	@Override
	protected final Void call() throws Exception {

		return buildThumbnails();
	}
}
