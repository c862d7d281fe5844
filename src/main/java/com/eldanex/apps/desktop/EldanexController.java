/*
 * FXML controller for the main window's BorderPane. On initialization it registers a ViewHandler
 * with DesktopApp. The handler shows side content in the pane's center, adds the top node's image
 * as a stage icon and uses the bottom node's label text as the stage title. It then loads either
 * the language-select view or the login view into the center.
 */
package com.eldanex.apps.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewHandler;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

/**
 * The main ui controller class of the application
 */
public class EldanexController implements Initializable {

    /**
     * Injected by FXMLLoader from fx:id main before initialize runs.
     */
    @FXML
    private BorderPane main;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        init();
    }

    private void init() {
        setMainFrame();

        try {
            // When login is required, the language-select view comes first; otherwise the login
            // view is shown and the stage gets a height and minimum height of 700.
            if (DesktopApp.isLoginRequired()) {
                Parent side = DesktopApp.loadViewWithController(DesktopApp.languageSelectFxml, "").parent;
                DesktopApp.getMainWindow().setSideNode(side);

            } else {
                Parent side = DesktopApp.loadViewWithController(DesktopApp.loginFxml, "").parent;
                DesktopApp.getPrimaryStage().setHeight(700);
                DesktopApp.getPrimaryStage().setMinHeight(700);
                DesktopApp.getMainWindow().setSideNode(side);
            }

        } catch (Exception e) {
        }

    }

    private void setMainFrame() {
        // The handler is registered before init loads a view, because init places that view
        // through getMainWindow().setSideNode.
        DesktopApp.setMainWindow(new ViewHandler() {
            @Override
            public Node getContentNode() {
                return main;
            }

            @Override
            public void setSideNode(Node node) {
                main.setCenter(node);
            }

            @Override
            public void reload() throws Exception {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void setTopNode(Node node) {
                // Only an ImageView adds an icon; any other node fails the cast and nothing is
                // added.
                try {
                    DesktopApp.getPrimaryStage().getIcons().add(ImageView.class.cast(node).getImage());
                } catch (Exception e) {
                }
            }

            @Override
            public void setBottomNode(Node node) {
                // Only a Label sets the title; any other node fails the cast and its stack trace
                // is printed.
                try {
                    DesktopApp.getPrimaryStage().setTitle(Label.class.cast(node).getText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }
}
