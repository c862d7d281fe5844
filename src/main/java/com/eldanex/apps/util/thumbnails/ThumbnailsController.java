/*
 * Fills a FlowPane with one node per file record: an ImageView of the file's cached thumbnail when
 * that thumbnail exists, otherwise a wrapping hyperlink labelled with the file name. onCreate
 * supplies the record list, and setThumbImageSizeSmall must be called before refresh for its fit
 * size to apply; spaceid is read only when a node is clicked. Clicking either kind of node looks
 * the file up again through the files service and opens its URI in the browser. refresh builds and
 * adds nodes on the calling thread, refresh1 builds them on a new thread and posts each add to the
 * FX thread, and onDestroy detaches handlers, closes every node and empties the pane.
 */
package com.eldanex.apps.util.thumbnails;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

public class ThumbnailsController implements Lifecycle, Initializable {

	String spaceid;
	/**
	 * Fit box for thumbnails, used only by refresh; while either value is 0 the images keep the
	 * size they were loaded at.
	 */
	double width, height;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Object data) {
		// Unchecked cast: data must be a List whose elements are string maps keyed by IFile
		// constants, and any other non-null object throws ClassCastException here.
		this.files = List.class.cast(data);
	}

	public void setSpaceID(String spaceid) {
		this.spaceid = spaceid;
	}
	
	/**
	 * Both values must be non-zero for the fit to apply, so (0, 90) leaves images at their loaded
	 * size.
	 */
	public void setThumbImageSizeSmall(double thumbSmallWidth, double thumbSmallHeight) {
		this.width = thumbSmallWidth;
		this.height = thumbSmallHeight;
	}

	
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {

	}

	@FXML
	FlowPane thumbnailsContainer;
	List<Map<String, String>> files;

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(Object data) {

		try {

			// Read once per refresh, so later size changes affect only the next refresh.
			double thumbSizeSmall_width = this.width, thumbSizeSmall_height = this.height;
			
			// Each record has its own try, so a bad record only prints a stack trace and the
			// remaining records still get nodes.
			for (Map<String, String> _map : files) {
				// Local copy captured by the click handlers below, which read FILEID and URI from
				// it when clicked.
				Map<String, String> map = _map;
				try {
					// shows the existing thumbnail, or a link to the file when there is none
					final File file = new File((String) map.get(IFile.URI));
					final File thumbnailFile = DownloadService.getThumbnailFile(file);
					if (thumbnailFile.exists()) {
						// The image is scaled on load to fit within 320 by 1600 keeping its ratio,
						// so a 1280x960 thumbnail loads as 320x240.
						Image img = new Image(thumbnailFile.toURI().toURL().toString(), 
												  320 /* maxWidth */ 
												, 1600 /* maxHeight */ 
												, true	    	 /* preserve Aspect Ratio */ 
												, true /* smooth */ 
											);
						
						ImageView imageView = new ImageView();
						imageView.setImage(img);
						// With preserveRatio set, a 100x100 fit box shows a 320x240 image as
						// 100x75.
						if(thumbSizeSmall_width != 0 && thumbSizeSmall_height != 0) {
							imageView.setFitWidth(thumbSizeSmall_width);
							imageView.setFitHeight(thumbSizeSmall_height);
						}
					
						imageView.setEffect(new DropShadow(20, Color.BLACK));
						imageView.setPreserveRatio(true);

						imageView.setOnMouseClicked(new EventHandler<MouseEvent>() {

							@Override
							public void handle(MouseEvent event) {
								final MouseButton button = event.getButton();
								if (button == MouseButton.PRIMARY) {
									try {
										// The file is fetched again by FILEID for the current
										// spaceid rather than taken from the record's URI; a
										// failure, including a null result, is shown as an error
										// dialog.
										Map<String, ?> _map = DesktopApp.getService().getFilesService()
												.getFile(spaceid, (String) map.get(IFile.FILEID));
										final File file = new File((String) _map.get(IFile.URI));
										DesktopApp.openBrowser(file.toURI());
									} catch (Exception e) {
										DesktopApp.showError(e.getMessage());
									}
									// Only primary clicks are consumed; other buttons keep
									// propagating.
									event.consume();
								}

							}
						});

						try {
							// The node is added straight to the pane, so this must run on the FX
							// thread once the pane is showing; a failure to add is ignored.
							thumbnailsContainer.getChildren().add(imageView);
						} catch (Exception e) {

						}
					} else {
						final Hyperlink link = new Hyperlink();
						Tooltip tt = new Tooltip();
						tt.setText(file.getName());
						link.setTooltip(tt);
						link.setText(file.getName());
						link.setWrapText(true);
						link.setOnAction(new EventHandler<ActionEvent>() {

							private void openFile() {
								try {
									Map<String, ?> _map = DesktopApp.getService().getFilesService()
											.getFile(spaceid, (String) map.get(IFile.FILEID));
									final File file;
									// Falls back to the record's own URI when the service returns
									// null or an empty map.
									if (_map != null && !_map.isEmpty()) {
										file = new File((String) _map.get(IFile.URI));
									} else {
										file = new File((String) map.get(IFile.URI));
									}

									// A file that is listed but not yet on disk gives an info
									// message instead of opening the browser.
									if (file.exists()) {
										DesktopApp.openBrowser(file.toURI());
									} else {
										DesktopApp.showInfo("File has not been received yet.");
									}
								} catch (Exception e) {
									DesktopApp.showError(e.getMessage());
								}
							}

							@Override
							public final void handle(ActionEvent event) {
								openFile();
							}
						});
						try {
							thumbnailsContainer.getChildren().add(link);
						} catch (Exception e) {

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {

		}
	}

	public void refresh1(Object data) {

		// Does the same work as refresh off the FX thread, without applying the fit size.
		final Task<Void> task = new Task<Void>() {

			private Void buildThumbnails() throws Exception {

				try {
					for (Map<String, String> _map : files) {
						Map<String, String> map = _map;
						try {
							// nodes are built on this thread and added on the FX thread
							final File file = new File((String) map.get(IFile.URI));
							final File thumbnailFile = DownloadService.getThumbnailFile(file);
							if (thumbnailFile.exists()) {
								Image configImg = new Image(thumbnailFile.toURI().toURL().toString());
								Image img = new Image(thumbnailFile.toURI().toURL().toString(), 320 /* maxWidth */, 1600
										/* maxHeight */, true/* preserve Aspect Ratio */, true/* smooth */);
								ImageView imageView = new ImageView();
								imageView.setImage(img);
								imageView.setEffect(new DropShadow(20, Color.BLACK));
								imageView.setPreserveRatio(true);

								imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

									@Override
									public void handle(MouseEvent event) {
										final MouseButton button = event.getButton();
										if (button == MouseButton.PRIMARY) {
											try {
												Map<String, ?> _map = DesktopApp.getService()
														.getFilesService().getFile(spaceid, (String) map.get(IFile.FILEID));
												final File file = new File((String) _map.get(IFile.URI));
												DesktopApp.openBrowser(file.toURI());
											} catch (Exception e) {
												DesktopApp.showError(e.getMessage());
											}
											event.consume();
										}

									}
								});

								// Adds are queued in loop order, so nodes appear in the same order
								// as the records.
								Platform.runLater(new Runnable() {

									@Override
									public void run() {
										try {
											thumbnailsContainer.getChildren().add(imageView);
										} catch (Exception e) {

										}
									}
								});
							} else {
								final Hyperlink link = new Hyperlink();
								Tooltip tt = new Tooltip();
								tt.setText(file.getName());
								link.setTooltip(tt);
								link.setText(file.getName());
								link.setWrapText(true);
								link.setOnAction(new EventHandler<ActionEvent>() {

									@Override
									public final void handle(ActionEvent event) {
										try {
											Map<String, ?> _map = DesktopApp.getService().getFilesService()
													.getFile(spaceid, (String) map.get(IFile.FILEID));
											final File file;
											if (_map != null && !_map.isEmpty()) {
												file = new File((String) _map.get(IFile.URI));
											} else {
												file = new File((String) map.get(IFile.URI));
											}

											if (file.exists()) {
												DesktopApp.openBrowser(file.toURI());
											} else {
												DesktopApp.showInfo("File has not been received yet.");
											}
										} catch (Exception e) {
											DesktopApp.showError(e.getMessage());
										}
									}

								});

								Platform.runLater(new Runnable() {

									@Override
									public void run() {
										try {
											thumbnailsContainer.getChildren().add(link);
										} catch (Exception e) {

										}
									}
								});

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {

				}

				return null;
			}

			@Override
			protected Void call() throws Exception {
				return buildThumbnails();
			}
		};

		// The method returns as soon as the thread starts, before any node has been added.
		final Thread thread = new Thread(task);
		thread.start();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onDestroy(Object data) {
		// Handlers are cleared and images released before each node is passed to closeView, and
		// the list is cleared only after the loop finishes.
		final List<Node> children = thumbnailsContainer.getChildren();
		for (Node node : children) {
			if (node instanceof Hyperlink) {
				final Hyperlink link = (Hyperlink) node;
				link.setOnAction(null);
			} else if (node instanceof ImageView) {
				final ImageView imageView = (ImageView) node;
				imageView.setOnMouseClicked(null);
				imageView.setImage(null);
			}
			DesktopApp.closeView(node);
		}
		thumbnailsContainer.getChildren().clear();
	}

	@SuppressWarnings("unused")
	private void generateThumbnailForFile(File f) {
		try {
			final File thumbnailFile = DownloadService.getThumbnailFile(f);
			if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
				return; // already generated
			}
			DesktopApp.getService().getPlatformService().createThumbnail(f, thumbnailFile, 320, 240);
		} catch (Exception e) {

		}
	}

}
