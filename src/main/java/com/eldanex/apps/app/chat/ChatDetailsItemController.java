/*
 * Fills one row of the chat list from a chat record: icon, title, shortened description,
 * last-modified time and unread count. A group chat takes its subject and the owner's avatar. A
 * one-to-one chat takes the first member's user and device name, avatar and an online or offline
 * style. onCreate stores the record and draws it at once, and refresh redraws from the same
 * record.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.StringUtil;
import com.eldanex.base.util.TimeUtil;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

public class ChatDetailsItemController implements Lifecycle, Initializable {

	Map<String, String> chat;

	@FXML
	private BorderPane chatsDetailsItemContainer;

	@FXML
	private ImageView chatIcon;

	@FXML
	private Label subjectLabel;
	@FXML
	private Label descLabel;

	@FXML
	private Label rightTopLabel;

	@FXML
	private Label rightBottomLabel;

	@FXML
	private Label rightCenterLabel;

	public void initialize(URL url, ResourceBundle rb) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Object data) {
		chat = (Map<String, String>) data;
		refresh(data);

	}

	@Override
	public void onDestroy(Object data) {
	}

	@Override
	public void refresh(Object data) {
		refresh();
	}

	private void refresh() {
		try {
			String chatid = chat.get(ISpace.SPACEID);
			String subject;

			// Style classes are cleared first, so repeated refreshes never stack the group, online
			// and offline classes.
			chatIcon.getStyleClass().clear();
			if (DesktopApp.getService().getChatService().isGroupChat(chatid)) {
				subject = chat.get(ISpace.SUBJECT);

				chatIcon.getStyleClass().add("groupChat");
				chatIcon.setImage(AvatarLoader.load(chat.get(ISpace.OWNER).toString()));

			} else {

				List<Map<String, String>> members = DesktopApp.getService().getChatService().getMembers(chatid);
				// A chat with no members throws here and leaves the row untouched past the icon;
				// the error is only printed.
				Map<String, String> member = members.get(0);
				subject = DesktopApp.getService().getContactsService().getUserNameDeviceName(
						member.get(IUser.USERID), member.get(IUser.DEVICEID));

				if (DesktopApp.getInstance().getService().getContactsService().isOnline(member.get(IUser.USERID),
						member.get(IUser.DEVICEID))) {
					chatIcon.getStyleClass().add("contactOnline");
				} else {
					chatIcon.getStyleClass().add("contactOffline");
				}

				chatIcon.setImage(AvatarLoader.load(member.get(IUser.USERID)));
			}

			subjectLabel.setText(subject);

			String desc = null;
			try {
				// Cut to 20 characters by StringUtil; if that throws, the label is set to null
				// text.
				desc = new StringUtil().shorten(chat.get(ISpace.DESCRIPTION), 20);
			} catch (Exception e1) {
			}

			descLabel.setText(desc);

			// MODIFIED is read as epoch milliseconds.
			rightTopLabel.setText(TimeUtil.getDayMonthTime(new Date(Long.parseLong(chat.get(ISpace.MODIFIED)))));

			int count = DesktopApp.getInstance().getService().getChatService().getUnreadMessagesCount(chatid);

			// Zero unread shows an empty label instead of "0".
			if (count > 0) {
				rightBottomLabel.setText(count + "");
			} else {
				rightBottomLabel.setText("");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
