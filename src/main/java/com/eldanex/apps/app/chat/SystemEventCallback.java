/*
 * Receives service events for one ChatController and keeps only those for its space. A new message
 * is shown at once and the space is marked read; a finished transfer triggers a delivery-status
 * recheck on the FX thread. Any failure, such as data of the wrong type, drops the event silently.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Xfer;

import java.util.Map;

import javafx.application.Platform;

final class SystemEventCallback implements ICallback<IEvent.EVENT, Object> {


	final ChatController controller;

	SystemEventCallback(ChatController controller) {
		this.controller = controller;
	}

	
	private void onSystemEvent(IEvent.EVENT e, Object data) {

		if (e == IEvent.EVENT.MESSAGE) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> message = (Map<String, String>) Map.class.cast(data);

				// Space ids are compared ignoring case; messages for other chats are left to their
				// own views.
				if (message.get(ISpace.SPACEID).toString()
						.equalsIgnoreCase(controller.spaceid + "")) {
					controller.displayChatMessage(message);

					// designate as read
					DesktopApp.getInstance().getService().getSpaceService()
							.setRead(message.get(ISpace.SPACEID).toString(), true);
				}
			} catch (Exception err) {
			}

		} else if (e == IEvent.EVENT.XFERENDED) {
			try {
				Xfer xfer = Xfer.class.cast(data);
				String spaceid = xfer.spaceid;
				// Only the space's delivery ticks are rechecked, not the whole list.
				if(controller.spaceid.equalsIgnoreCase(spaceid)){
					Platform.runLater(new RefreshRunnable(this));
				}

				
			} catch (Exception err) {
			}
		}
	}

	@Override
	public final void handleEvent(IEvent.EVENT eventType, Object status) {
		onSystemEvent(eventType, status);
	}
}
