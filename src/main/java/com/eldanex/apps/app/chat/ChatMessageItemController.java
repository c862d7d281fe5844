/*
 * Renders one chat message as a row and wires its actions. onCreate takes the message map, splits
 * DESCRIPTION into lines and words, and fills a TextFlow with Hyperlink nodes for web or email
 * words and Text nodes for the rest. FLOW then picks the layout: 0 puts a received message on the
 * left with the sender's first name and avatar, and any other value puts a sent one on the right,
 * whose status image opens a ChatMessageDeliveryStatusHandler popup. A context menu offers copy
 * and delete, and messages with files get a thumbnails view. onDestroy detaches handlers and nulls
 * fields, so the instance cannot be reused afterwards.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.util.patterns.PatternsUtil;
import com.eldanex.apps.util.thumbnails.ThumbnailsController;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.TimeUtil;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import resources.RB;

public class ChatMessageItemController implements Lifecycle, Initializable {
	/**
	 * Message data from onCreate, keyed by IMessage, ISpace and IUser constants with string
	 * values; the delivery status handler reads it too.
	 */
	Map<String, String> message;
	/**
	 * Parsed from FLOW: 0 means received, any other value means sent.
	 */
	byte flow;
	@FXML
	private ImageView chatIcon;
	@FXML
	private Label subjectLabel;
	@FXML
	private Label rightTopLabel;
	@FXML
	private HBox mesgItemContainer;
	@FXML
	ImageView rightBottomImage;
	@FXML
	private BorderPane centerBorderPane;
	private ContextMenu contextMenu;
	private ICallback<ViewEventType, Object> callback;
	MenuItem copy_text;
	MenuItem delete_message;
	@FXML
	private TextFlow descContainer;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}

	public void setCallBack(ICallback<ViewEventType, Object> callback) {
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Object data) {

		// All setup shares this try, so one failure (missing key, bad number, null description)
		// skips every later step, menu and handlers included, and is printed.
		try {
			this.contextMenu = new ContextMenu();
			this.message = Map.class.cast(data);
			this.flow = Byte.parseByte(this.message.get(IMessage.FLOW));

			String desc = this.message.get(IMessage.DESCRIPTION);
			// Splits on \n only, so with \r\n endings each line but the last keeps a trailing \r.
			String[] lines = desc.split("\n");

			for (int i = 0; i < lines.length; i++) {

				String line = lines[i];
				// A single-space split turns "a  b" into "a", "", "b", and the empty word renders
				// as a lone space, so runs of spaces survive; split drops trailing empty words.
				String[] words = line.split(" ");
				for (String word : words) {
					try {
						// find() succeeds on a match anywhere in the word, and the whole word,
						// punctuation included, becomes both the link text and the target; the
						// domain test runs first, so a word matching both patterns opens as a web
						// link.
						if (PatternsUtil.DOMAIN_PATTERN.matcher(word).find()) {
							// The word has either a http url or a domain name
							Hyperlink hl = new Hyperlink();
							hl = new Hyperlink(word);
							setMaxWidth(hl);
							hl.setOnAction((e) -> openHyperlink(word));
							descContainer.getChildren().add(hl);

						} else if (PatternsUtil.EMAIL_PATTERN.matcher(word).find()) {
							// The word has an email address
							Hyperlink hl = new Hyperlink(word);
							setMaxWidth(hl);
							hl.setOnAction((e) -> openEmailLink(word));
							descContainer.getChildren().add(hl);

						} else {

							if (descContainer.getChildren().size() > 0
									&& !descContainer.getChildren().get(descContainer.getChildren().size() - 1)
											.getClass().equals(Hyperlink.class)) {
								// Plain words get a leading space and links get none, so "see
								// example.com now" becomes " see", a link, then " now".
								Text text = new Text(" " + word);
								descContainer.getChildren().add(text);
							} else {
								Text text = new Text(" " + word);
								descContainer.getChildren().add(text);
							}
						}

					} catch (Exception e) {
						// ignore
					}
				}
				if (i != lines.length - 1) {
					descContainer.getChildren().add(new Text(System.lineSeparator()));
				}
			}

			Date date = new Date(Long.valueOf(this.message.get(IMessage.CREATED)));
			String timeString = TimeUtil.getSimpleTime(date);

			this.rightTopLabel.setText(timeString);
			String userId = null;

			if (this.flow == 0) {
				this.mesgItemContainer.setAlignment(Pos.CENTER_LEFT);
				userId = this.message.get(IUser.USERID);
				DesktopApp.getInstance();
				this.subjectLabel.setText(DesktopApp.getService().getContactsService().getFirstName(userId));
				this.chatIcon.setImage(AvatarLoader.getAvatar(userId));
				// Received rows hide the status image and never get the press handler, so the
				// delivery popup can only be opened from sent rows.
				this.rightBottomImage.setVisible(false);

				this.centerBorderPane.getStyleClass().add("chatReceived");
			} else {

				this.centerBorderPane.setLeft(null);

				this.subjectLabel.setText("Me:");
				this.mesgItemContainer.setAlignment(Pos.CENTER_RIGHT);
				this.centerBorderPane.getStyleClass().add("chatSent");
				// The handler field is set by its initializer at construction, so it is already
				// non-null when onCreate runs.
				this.rightBottomImage.setOnMousePressed(showChatMessageDeliveryStatus);

			}
			mesgItemContainer.autosize();
			centerBorderPane.autosize();

			/* Cap the bubble width so long text wraps */
			centerBorderPane.maxWidthProperty().bind(DesktopApp.getPrimaryStage().widthProperty().multiply(0.55));

			copy_text = new MenuItem(RB.getString("chatmessageitem.option.copytext"));
			delete_message = new MenuItem(RB.getString("chatmessageitem.option.delmesg"));
			contextMenu.getItems().addAll(copy_text);
			contextMenu.getItems().addAll(delete_message);

			copy_text.setOnAction((event) -> {

				copyToClipboard(desc);

			});

			// This must come after the menu setup because it removes copy_text; if getFiles
			// throws, the delete action and context menu below are never attached.
			displayFiles();

			delete_message.setOnAction((event) -> {
				Long msgid = Long.parseLong(this.message.get(IMessage.MESGID));

				// The files prompt appears only when HASFILES is exactly "1"; the user's answer
				// becomes deleteMessage's last argument.
				if (this.message.get(IMessage.HASFILES).equals(Byte.valueOf((byte) 1).toString())) {
					boolean deleteFiles = DesktopApp.confirm("Do you want to delete files on the computer");
					if (deleteFiles) {
						DesktopApp.getService().getChatService().deleteMessage(this.message.get(ISpace.SPACEID), msgid,
								this.message.get(IUser.USERID), this.message.get(IUser.DEVICEID), true);
					} else {
						DesktopApp.getService().getChatService().deleteMessage(this.message.get(ISpace.SPACEID), msgid,
								this.message.get(IUser.USERID), this.message.get(IUser.DEVICEID), false);
					}
				} else {
					DesktopApp.getService().getChatService().deleteMessage(this.message.get(ISpace.SPACEID), msgid,
							this.message.get(IUser.USERID), this.message.get(IUser.DEVICEID), false);
				}

				// REMOVED with the id lets the owner drop this row; if deleteMessage throws, the
				// exception leaves the handler and no event is sent.
				if (this.callback != null) {
					this.callback.handleEvent(ViewEventType.REMOVED, msgid);
				}
			});

			this.mesgItemContainer.setOnContextMenuRequested((event) -> {
				contextMenu.show(mesgItemContainer.getScene().getWindow(), event.getScreenX(), event.getScreenY());
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy(Object data) {
		List<Node> children = this.descContainer.getChildren();
		for (Iterator<Node> iter = children.iterator(); iter.hasNext();) {
			Node n = iter.next();
			if (n instanceof Hyperlink) {
				Hyperlink hl = Hyperlink.class.cast(n);
				hl.setOnAction(null);
			}
			DesktopApp.closeView(n);
		}
		// The children are cleared after the loop rather than removed inside it, because removing
		// them during the loop would break the live iterator.
		this.descContainer.getChildren().clear();
		rightBottomImage.setOnMousePressed(null);
		contextMenu.getItems().clear();
		contextMenu = null;
		callback = null;
		rightBottomImage.setOnMousePressed(null);
		rightBottomImage.setImage(null);
		chatIcon.setImage(null);
		mesgItemContainer.setOnContextMenuRequested(null);
		showChatMessageDeliveryStatus = null;
		// With contextMenu and descContainer now null, onCreate and displayFiles cannot run again
		// on this instance.
		descContainer = null;
	}

	@Override
	public void refresh(Object data) {

	}

	/**
	 * Only swaps the status icon; on received rows the image is hidden, so the change does not
	 * show.
	 */
	public void setDelivered(boolean delivered) {
		if (delivered) {
			this.rightBottomImage.setImage(AvatarLoader.DELIVERED_ICON);
		} else {
			this.rightBottomImage.setImage(AvatarLoader.NOT_DELIVERED_ICON);
		}
	}

	@SuppressWarnings("unused")
	private void showStatus() {
	}

	/**
	 * Runs only when HASFILES equals "1", ignoring case. getFiles sits outside the inner try, so
	 * its failure reaches onCreate's catch. Thumbnail failures are caught and printed here.
	 */
	private void displayFiles() {
		// The containsKey check guards the lookup, so a message without HASFILES simply shows no
		// files.
		if (this.message.containsKey(IMessage.HASFILES) && this.message.get(IMessage.HASFILES).toString()
				.equalsIgnoreCase(Byte.toString((byte) 1))) {
			List<Map<String, Object>> filesData = DesktopApp.getService().getChatService()
					.getFiles(Long.parseLong(this.message.get(IMessage.MESGID)));
			try {
				if (filesData != null && !filesData.isEmpty()) {
					FxmlViewHolder thumbNails = DesktopApp.loadViewWithController(DesktopApp.thumbnailsFxml, filesData);
					ThumbnailsController controller = ThumbnailsController.class.cast(thumbNails.controller);
					controller.setSpaceID(this.message.get(ISpace.SPACEID));
					// The space id is set before refresh, which gets the same list already passed
					// as load data.
					controller.refresh(filesData);

					this.descContainer.getChildren().add(thumbNails.parent);

					this.contextMenu.getItems().remove(this.copy_text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	EventHandler<MouseEvent> showChatMessageDeliveryStatus = new ChatMessageDeliveryStatusHandler(this);

	private void openHyperlink(String weblink) {

		try {
			DesktopApp.showWaitCursor();
			String actualUrl = weblink;
			if (!weblink.startsWith("http")) {
				actualUrl = "http://" + weblink;
			}
			DesktopApp.openBrowser(new URI(actualUrl));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor reset sits in finally so it runs even when URI parsing or opening fails.
			DesktopApp.showDefaultCursor();
		}

	}

	private void openEmailLink(String weblink) {

		try {
			// The word is appended unencoded after mailto: with an empty subject query; URI syntax
			// errors and mail failures are only printed.
			URI uri = new URI("mailto:" + weblink + "?subject=");
			Desktop.getDesktop().mail(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void copyToClipboard(String text) {
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		final ClipboardContent content = new ClipboardContent();
		content.putString(text);
		clipboard.setContent(content);
	}

	private void setMaxWidth(Hyperlink hl) {
		hl.setMaxWidth(600);
	}

}
