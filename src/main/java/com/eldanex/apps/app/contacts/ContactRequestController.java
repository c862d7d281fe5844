package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import resources.RB;

/**
 * Lists the users who asked to become contacts, one request row each.
 */
public class ContactRequestController implements Lifecycle, Initializable {

    @FXML
    private HeaderController headerController;
    @FXML
    private VBox requestsContainer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader(RB.getString("contactrequest.head.label"));
    }

    @Override
    public void onCreate(Object data) {
        refresh(data);
    }

    @Override
    public void onDestroy(Object data) {
        for (Node n : requestsContainer.getChildren()) {
            DesktopApp.closeView(n);
        }
        requestsContainer.getChildren().clear();
    }

    @Override
    public void refresh(Object data) {
        onDestroy(data);
        for (Map<String, String> request : DesktopApp.getService().getContactsService().getPendingConnections()) {
            requestsContainer.getChildren().add(DesktopApp.loadViewWithController(DesktopApp.contactRequestSummaryFxml, request).parent);
        }
        if (requestsContainer.getChildren().isEmpty()) {
            requestsContainer.getChildren().add(new Label(RB.getString("contactrequest.label.none")));
        }
    }
}
