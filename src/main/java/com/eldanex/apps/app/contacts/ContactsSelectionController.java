/*
 * Backs a contact table with a checkbox column; other screens embed it through the public toolbar
 * and selection lists. Two selection lists run side by side: selecteddevices holds row models and
 * selectedDevices holds the contact maps taken from them, which callers read. The checkbox
 * callback updates both lists. refreshContactsList rebuilds the rows from the contacts service
 * using the search text and places selected rows first. onCreate lets a caller seed the selection
 * with its own list before the rows load.
 */
package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IUser;
import com.eldanex.core.service.IService;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

public class ContactsSelectionController implements Lifecycle, Initializable {

    public IService service;
    String userid;
    ObservableList<ContactTableModel> data;
    List<Map<String, String>> devices = null;
    /**
     * This list is read by other views. The checkbox callback refills it in place, and onCreate
     * replaces it with the caller's list.
     */
    public List<Map<String, String>> selectedDevices = new LinkedList<>();
    /**
     * Membership checks use ContactTableModel equality, so a model built fresh from the same map
     * must compare equal for a row to count as selected after a reload.
     */
    public List<ContactTableModel> selecteddevices = new ArrayList<>();

    @FXML
    private TableColumn<ContactTableModel, Boolean> selectcolumn;
    @FXML
    private TableColumn<ContactTableModel, String> onlinecolumn;
    @FXML
    private TableColumn<ContactTableModel, String> namecolumn;
    @FXML
    private TableColumn<ContactTableModel, String> emailcolumn;
    @FXML
    private TableColumn<ContactTableModel, String> devicecolumn;
    @FXML
    public ImageView searchButton;
    @FXML
    TextField searchTextField;
    @FXML
    private TableView<ContactTableModel> contactsTableView;
    @FXML
    public ToolBar toolbar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        contactsTableView.setEditable(true);
        selectcolumn.setEditable(true);
        userid = EldanexProperties.getProperty(IUser.USERID);
        service = DesktopApp.getService();

        onlinecolumn.setCellValueFactory(new PropertyValueFactory<ContactTableModel, String>("online"));
        namecolumn.setCellValueFactory(new PropertyValueFactory<ContactTableModel, String>("name"));
        emailcolumn.setCellValueFactory(new PropertyValueFactory<ContactTableModel, String>("email"));
        devicecolumn.setCellValueFactory(new PropertyValueFactory<ContactTableModel, String>("device"));
        selectcolumn.setCellValueFactory(new PropertyValueFactory<ContactTableModel, Boolean>("selected"));
        // The callback receives a row index and must return that row's selected property for the
        // checkbox to bind to. As a side effect it syncs both selection lists with the row's
        // current flag.
        selectcolumn.setCellFactory(CheckBoxTableCell.forTableColumn(new Callback<Integer, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(Integer param) {

                final TableView table = contactsTableView;
                ObservableList modellist = table.getItems();

                try {
                    ContactTableModel teamModel = (ContactTableModel) modellist.get(param);
                    if (teamModel.getSelected()) {
                        // The guard stops the same row from being added twice when its cell is
                        // bound again.
                        if (!selecteddevices.contains(teamModel)) {
                            selecteddevices.add(teamModel);
                        }
                    } else {
                        selecteddevices.remove(teamModel);
                    }

                    // The map list is refilled in place rather than replaced, so views already
                    // holding the reference, such as those opened by the chat and mail buttons,
                    // see the change.
                    selectedDevices.clear();
                    for (ContactTableModel m : selecteddevices) {
                        selectedDevices.add(m.contact);
                    }
                } catch (Throwable e) {

                }
                return ((ContactTableModel) modellist.get(param)).selectedProperty();
            }
        }));

        // The table is bound to this list once; later reloads clear and refill it rather than
        // replacing it.
        data = FXCollections.observableArrayList();
        contactsTableView.setItems(data);
    }

    @Override
    public void onCreate(Object data) {
        try {
            selectedDevices = (List) data;
        } catch (Exception ex) {

        }

        refresh(data);
    }

    @Override
    public void onDestroy(Object data) {

    }

    @Override
    public void refresh(Object data) {

        try {
            for (Map<String, String> m : selectedDevices) {
                ContactTableModel cm = new ContactTableModel(m);
                if (!selecteddevices.contains(cm)) {
                    selecteddevices.add(cm);
                }
            }
        } catch (Exception ex) {

        }
        refreshContactsList();
    }

    @FXML
    public void handleSearchButtonClicked() {
        refreshContactsList();
    }

    /**
     * Runs on the calling thread after each key typed or search click, clearing the rows first.
     * Selected rows go to index 0 and so end up first in reverse order: if the service returns A,
     * B, C with A and C selected, the table shows C, A, B. If the service returns null, the loop
     * throws, the error is printed and the table stays empty.
     */
    public void refreshContactsList() {

        data.clear();

        devices = DesktopApp.getService().getContactsService().getDevices(searchTextField.getText(), 0, true);

        try {
            for (Map<String, String> mm : devices) {
                ContactTableModel tm = new ContactTableModel(mm);
                if (selecteddevices.contains(tm)) {
                    tm.setSelected(true);
                    data.add(0, tm);
                } else {
                    data.add(tm);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the checkboxes and disables search but keeps the current rows.
     */
    public void setReadOnly() {
        selectcolumn.setVisible(false);
        searchTextField.setDisable(true);
        searchButton.setDisable(true);
    }

    /**
     * Replaces the rows with the given members, none ticked. With the search field and button
     * disabled, user input cannot reload the table over them.
     */
    public void setReadOnly(List<Map<String, String>> members) {

        data.clear();

        selectcolumn.setVisible(false);
        searchTextField.setDisable(true);
        searchButton.setDisable(true);

        for (Map<String, String> mm : members) {
            try {
                ContactTableModel tm = new ContactTableModel(mm);
                data.add(tm);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @FXML
    private void handleKeyTyped(KeyEvent event) {
        refreshContactsList();
    }

    /**
     * Removes selected rows from the visible list only. Neither the service nor the two selection
     * lists change.
     */
    public void removeSelectedContactsFromList() {
        data.removeAll(selecteddevices);
    }
}
