/*
 * Builds and shows a delivery-status popup for a sent chat message when its status image is
 * pressed. handle asks the space service for the members of the message's space. For each returned
 * entry it checks through the chat service whether the message reached that user's device, looks
 * up the device's SYS_UNAME property and loads one status row view from that data. The rows fill a
 * ListView inside an auto-hiding Popup anchored at the status image. Message data and the anchor
 * image are read from the owning ChatMessageItemController at press time, so that controller's
 * onCreate must already have filled them.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

final class ChatMessageDeliveryStatusHandler implements EventHandler<MouseEvent> {
	private ChatMessageItemController controller;

	ChatMessageDeliveryStatusHandler(ChatMessageItemController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(MouseEvent event) {

		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> mapList = DesktopApp.getService().getSpaceService()
					.getMembers(this.controller.message.get(ISpace.SPACEID));

			ListView listView = new ListView();
			ObservableList names = FXCollections.observableArrayList();

			Map<String, Object> newMap;
			// Each returned entry gets one row, and delivery is checked per DEVICEID, so a user
			// who appears in two entries gets two rows.
			for (Map<String, Object> map : mapList) {
				newMap = new HashMap<>();
				String userId = (String) map.get(IUser.USERID);
				String userName = DesktopApp.getService().getContactsService().getFullName(userId);
				// MESGID is parsed on every pass; a missing or non-numeric id throws, the outer
				// catch reports it and no popup appears.
				boolean sent = DesktopApp.getService().getChatService().isMessageSent(
						this.controller.message.get(ISpace.SPACEID),
						Long.parseLong(this.controller.message.get(IMessage.MESGID)), userId,
						(String) map.get(IUser.DEVICEID));
				String status = sent ? "Delivered" : "Not delivered";
				String uname = "";
				// A failed SYS_UNAME lookup is swallowed so the row still shows, with uname left
				// as an empty string.
				try {
					uname = DesktopApp.getService().getContactsService().getDeviceProperty(userId,
							(String) map.get(IUser.DEVICEID), IUser.SYS_UNAME);
				} catch (Exception usne) {
					// ignore
				}
				newMap.put(IUser.FNAME, userName);
				newMap.put(IMessage.STATUS_DELIVERY, status);
				newMap.put(IUser.USERID, userId);
				newMap.put(IUser.SYS_UNAME, uname);
				// newMap is handed to the row view as its data; only the loaded parent node is
				// kept.
				names.add(DesktopApp.loadViewWithController(DesktopApp.messageStatusItemFxml, newMap).parent);
			}
			listView.autosize();
			listView.setItems(names);
			Popup popUp = new Popup();
			// Auto-fix keeps the popup on screen; auto-hide and Escape close it without any
			// handler here.
			popUp.setAutoFix(true);
			popUp.setAutoHide(true);
			popUp.setHideOnEscape(true);
			popUp.getContent().add(listView);
			// Popup.show takes screen coordinates, so the image's screen bounds are used and the
			// popup's corner lands on the image's top-left.
			Bounds b = DesktopApp.getScreenBounds(this.controller.rightBottomImage);
			popUp.show(this.controller.rightBottomImage, b.getMinX(), b.getMinY());

		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}

	}

	private void showDeliveryStatus() {
		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> mapList = DesktopApp.getService().getSpaceService()
					.getMembers(this.controller.message.get(ISpace.SPACEID));

			ListView listView = new ListView();
			ObservableList names = FXCollections.observableArrayList();

			Map<String, Object> newMap;
			for (Map<String, Object> map : mapList) {
				newMap = new HashMap<>();
				String userId = (String) map.get(IUser.USERID);
				String userName = DesktopApp.getService().getContactsService().getFullName(userId);
				boolean sent = DesktopApp.getService().getChatService().isMessageSent(
						this.controller.message.get(ISpace.SPACEID),
						Long.parseLong(this.controller.message.get(IMessage.MESGID)), userId,
						(String) map.get(IUser.DEVICEID));
				String status = sent ? "Delivered" : "Not delivered";
				String uname = "";
				try {
					uname = DesktopApp.getService().getContactsService().getDeviceProperty(userId,
							(String) map.get(IUser.DEVICEID), IUser.SYS_UNAME);
				} catch (Exception usne) {
					// ignore
				}
				newMap.put(IUser.FNAME, userName);
				newMap.put(IMessage.STATUS_DELIVERY, status);
				newMap.put(IUser.USERID, userId);
				newMap.put(IUser.SYS_UNAME, uname);
				names.add(DesktopApp.loadViewWithController(DesktopApp.messageStatusItemFxml, newMap).parent);
			}
			listView.autosize();
			listView.setItems(names);
			Popup popUp = new Popup();
			popUp.setAutoFix(true);
			popUp.setAutoHide(true);
			popUp.setHideOnEscape(true);
			popUp.getContent().add(listView);
			Bounds b = DesktopApp.getScreenBounds(this.controller.rightBottomImage);
			popUp.show(this.controller.rightBottomImage, b.getMinX(), b.getMinY());

		} catch (Exception e) {
			DesktopApp.showError(e.getMessage());
		}

	}
}
