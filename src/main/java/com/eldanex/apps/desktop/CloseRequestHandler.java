/*
 * Handles the main window's close request. With a user logged in, it shows an exit popup and
 * minimizes the window instead of closing it; with nobody logged in, the process exits.
 */
package com.eldanex.apps.desktop;

import com.eldanex.apps.DesktopApp;

import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import resources.RB;

final class CloseRequestHandler implements EventHandler<WindowEvent> {

    private Stage stage;
    private Eldanex owner;

    CloseRequestHandler(Eldanex owner, Stage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(WindowEvent evt) {
        // Consuming the event stops JavaFX from closing the stage itself.
        evt.consume();
        if (DesktopApp.isLoggedIn()) {   // only show popup if a user is logged in
            DesktopApp.showPopup(RB.getString("eldanex.exit.popup"));
        } else {
            System.exit(0);
            return;
        }
        stage.setIconified(true);
    }

}
