/*
 * Routes view events raised by the chat's child and item controllers to the ChatController. It
 * handles sending, closing, clearing, member reloads and removal of a single message row.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.ViewEvents;
import com.eldanex.apps.ViewEvents.ViewEventType;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.ICallback;

final class ViewEventCallback implements ICallback<ViewEvents.ViewEventType, Object> {

	private ChatController chatController;

	ViewEventCallback(ChatController controller) {
		this.chatController = controller;
	}

	private void onCallbackEvent(ViewEventType eventType, Object status) {
		if (eventType == ViewEventType.QUICK_MESSAGE_ADDED) {
			chatController.sendChat(status);
		} else if (eventType == ViewEventType.VIEW_CLOSED) {
			chatController.onDestroy(status);
		} else if (eventType == ViewEventType.CHAT_CLEARED) {
			chatController.clearMessages();
		} else if (eventType == ViewEventType.REFRESH) {
			// The member list is fetched again in full and handed to the members view to redraw.
			chatController.members.clear();
			chatController.members = DesktopApp.getInstance().getService().getChatService()
					.getMembers(chatController.spaceid);
			chatController.membersController.refreshView(chatController.members);
		} else if (eventType == ViewEventType.REMOVED) {
			try {
				// The status must parse as a number; the id is then rebuilt as text, so "007"
				// becomes "7" before the map lookup.
				Long mesgid = Long.parseLong(status.toString());

				FxmlViewHolder imageScaler = chatController.mesgidToNodeMap.get(mesgid + "");

				// An unknown id leaves a null holder, and the exception is printed with the list
				// unchanged.
				int idx = chatController.messages.getItems().indexOf(imageScaler.parent);

				chatController.messages.getItems().remove(idx);

				try {
					DesktopApp.closeView(imageScaler.parent);
				} catch (Exception err) {
				}

				// The map entry goes last, after the row is gone and its view is closed. The id
				// stays in displayed, so the same message arriving again only updates status and
				// is not re-added.
				chatController.mesgidToNodeMap.remove(mesgid + "");

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	@Override
	public final void handleEvent(ViewEventType eventType, Object status) {
		onCallbackEvent(eventType, status);
	}

}
