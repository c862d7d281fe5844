/*
 * Mouse handler tied to one RecentChatItemViewController. It passes each click to the controller's
 * itemClicked and prints any exception, so the exception does not go further.
 */
package com.eldanex.apps.app.chat;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class ItemClickHandler implements EventHandler<MouseEvent> {

    private RecentChatItemViewController controller;

    ItemClickHandler(RecentChatItemViewController controller) {
        this.controller = controller;
    }

    private void onClick() {
        try {
            controller.itemClicked();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void handle(MouseEvent t) {
        try {
            controller.itemClicked();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
