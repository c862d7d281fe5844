/*
 * Shows the shared contact table under a header and passes onCreate data to the embedded selection
 * controller, which adopts the given list as its selection. onDestroy and refresh do nothing.
 */
package com.eldanex.apps.app.contacts;

import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

import resources.RB;

public class ContactsViewController implements Lifecycle, Initializable {

    @FXML
    public ContactsSelectionController contactsSelectionController;
    @FXML
    private HeaderController headerController;

    @Override
    public void initialize(URL location, ResourceBundle bundle) {
        headerController.setHeader(RB.getString("messagenew.prompt.selectcontacts"));
        headerController.setHelpPage("contacts-help/adding-a-contact/");
    }

    @Override
    public void onCreate(Object data) {
       // This is the only call here that loads the table, because initialize does not call
       // refresh.
       contactsSelectionController.onCreate(data);
    }

    @Override
    public void onDestroy(Object data) {
       
    }

    @Override
    public void refresh(Object data) {
       
    }
}
