/*
 * Shows files as a grid of tiles in a FlowPane; each tile is an image with the file name below,
 * and a primary click opens the file. onCreate must come first: it takes the file list, creates
 * the tracking map and sets a 60 by 60 image size. refresh builds tiles on the calling thread and
 * records each URI it shows, so repeated calls add only new files. refresh1 instead runs
 * ThumbnailsTask on a new thread, which ignores the tracking map. onDestroy clears handlers and
 * children and drops the map, so refresh shows nothing until onCreate runs again.
 */
package com.eldanex.apps.util.thumbnails;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Font;

@SuppressWarnings("rawtypes")
public class SmallThumbnailsController implements Lifecycle, Initializable {

	/**
	 * Space used to look up file records when a tile is clicked; ThumbnailsTask and
	 * OpenFileHandler read it as well.
	 */
	String spaceid;
	/**
	 * Fit size for images in refresh; if either value is 0, images keep the size they were loaded
	 * at.
	 */
	double width;
	double height = 0;
	List<Map<String, String>> files;
	/**
	 * Maps each displayed URI to itself, so a lookup by value is the same as a lookup by key.
	 */
	Map<String, String> displayedFilesList;

	@FXML
	FlowPane thumbnailsContainer;

	@Override
	public void initialize(URL url, ResourceBundle resources) {

	}

	@Override
	public void onCreate(Object data) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> temp = List.class.cast(data);
		files = temp;
		displayedFilesList = new HashMap();

		width = 60;
		height=60;

	}
	
	/**
	 * The value becomes the pane's preferred wrap length, the extent at which tiles move to a new
	 * row or column.
	 */
	public void setPrefWrapLength(double height) {
		thumbnailsContainer.setPrefWrapLength(height);
	}

	public DoubleProperty getPrefWrapLengthProperty() {
		return thumbnailsContainer.prefWrapLengthProperty();

	}

	public DoubleProperty getMaxWidthProperty() {
		return thumbnailsContainer.maxWidthProperty();
	}

	public DoubleProperty getMinWidthProperty() {
		return thumbnailsContainer.minWidthProperty();
	}

	public void setSpaceID(String id) {
		this.spaceid = id;
	}

	/**
	 * onCreate resets both values to 60, so this has to be called after onCreate to take effect.
	 */
	public void setThumbImageSizeSmall(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(Object data) {

		try {

			for (Map item : files) {

				// Entries with a null or empty URI get no tile.
				if (item.get(IFile.URI) == null || ((String) item.get(IFile.URI)).isEmpty()) {
					continue;
				}

				// A URI already tiled is skipped, which is what keeps repeat refresh calls from
				// duplicating tiles.
				boolean displayed = displayedFilesList.containsValue(item.get(IFile.URI));

				try {
					File file = new File((String) item.get(IFile.URI));

					if (!displayed) {
						File thumbFile = DownloadService.getThumbnailFile(file);
						Image thumbnail = null;

				
						
						if (thumbFile.exists()) {
							// An existing thumbnail is scaled to fit within 320 by 1600, keeping
							// its ratio; without one, an icon is chosen from the file name.
							thumbnail = new Image(thumbFile.toURI().toURL().toString(), 320, 1600, true, true);

						} else {
							String filename = file.getName();
							thumbnail = AvatarLoader.loadAvatar(filename);

						}

						ImageView imageView = new ImageView();

						Label l = new Label(file.getName());
						Tooltip tip = new Tooltip(file.getName());
						tip.setWrapText(true);
						tip.setMaxWidth(500);
						l.setTooltip(tip);
						l.setMaxWidth(100);
						l.setMaxHeight(44);
						l.setWrapText(true);
						l.setFont(Font.font(12));
						l.setAlignment(Pos.CENTER);
						l.setTextOverrun(OverrunStyle.ELLIPSIS);

						imageView.setImage(thumbnail);

						// Example: after setThumbImageSizeSmall(0, 80) no fit is applied, so a
						// wide thumbnail shows up to 320 pixels wide.
						if (width != 0 && height != 0) {
							imageView.setFitWidth(width);
							imageView.setFitHeight(height);
						}
						imageView.setPreserveRatio(true);

						imageView.setOnMouseClicked((event) -> {
							MouseButton button = event.getButton();

							if (button == MouseButton.PRIMARY) {

								try {
									// The record is fetched at click time, so the URI opened is
									// the current one rather than the one the tile was built from.
									Map file_item = DesktopApp.getService().getFilesService().getFile(spaceid,
											(String) item.get(IFile.FILEID));
									File fileToOpen = new File((String) file_item.get(IFile.URI));
									DesktopApp.openBrowser(fileToOpen.toURI());

								} catch (Exception ex) {

									DesktopApp.showError(ex.getMessage());
								}
								// Only primary clicks are consumed; other buttons pass on to
								// parent nodes.
								event.consume();
							}

						});

						final BorderPane imageWrapper = new BorderPane();
						imageWrapper.setCenter(imageView);
						imageWrapper.setBottom(l);
						BorderPane.setAlignment(imageView, Pos.CENTER);
						BorderPane.setAlignment(l, Pos.CENTER);
						imageWrapper.setPadding(new Insets(10));

						// The URI is recorded only after the tile is added, so if adding fails the
						// file is tried again on the next refresh.
						try {
							thumbnailsContainer.getChildren().add(imageWrapper);
							((Map) displayedFilesList).put(item.get(IFile.URI), item.get(IFile.URI));
						} catch (Exception ex) {

						}

					}

				} catch (Exception ex) {

				}

			}
		} catch (Exception ex) {

		}
	}

	public void refresh1(Object data) {

		// The task builds its nodes on this new thread and posts only the insertions to the JavaFX
		// thread.
		ThumbnailsTask task = new ThumbnailsTask(this);

		Thread th = new Thread(task);
		th.start();

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDestroy(Object data) {

		// Tiles from refresh are BorderPane wrappers; only image views and hyperlinks added by the
		// task get their handlers and images cleared, but every node is passed to closeView.
		ObservableList items = thumbnailsContainer.getChildren();

		Iterator itr = items.iterator();

		while (itr.hasNext()) {

			Node node = (Node) itr.next();

			if (node instanceof Hyperlink) {
				((Hyperlink) node).setOnAction(null);
			} else if (node instanceof ImageView) {
				node.setOnMouseClicked(null);
				((ImageView) node).setImage(null);
			}

			DesktopApp.closeView(node);
		}

		displayedFilesList.clear();
		displayedFilesList = null;

		thumbnailsContainer.getChildren().clear();

	}

	/**
	 * If a non-empty thumbnail already exists this returns; otherwise it asks the platform service
	 * to write a 320 by 240 thumbnail at the path refresh looks for.
	 */
	private void generateThumbnailForFile(File f) {
		try {
			File thumbFile = DownloadService.getThumbnailFile(f);
			if (thumbFile.exists() && thumbFile.length() > 0) {
				return;
			}
			DesktopApp.getService().getPlatformService().createThumbnail(f, thumbFile, 320, 240);
		} catch (Exception ex) {

		}

	}
}
