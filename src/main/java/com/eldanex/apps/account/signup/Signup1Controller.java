/*
 * Collects the user's first and last name as the first signup step. The names go into a String map
 * under the IUser name keys, and that map is passed to the signup2 view through
 * DesktopApp.loadView. When the map comes back to this view, onCreate adopts it and fills the two
 * fields again.
 */
package com.eldanex.apps.account.signup;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IUser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class Signup1Controller implements Lifecycle, Initializable {

    /**
     * Starts out as an empty map so that Continue works even before onCreate supplies one;
     * onCreate replaces it.
     */
    Map<String, String> data = new HashMap<String, String>();
    @FXML
    private HeaderController headerController;
    @FXML
    private Button continueButton;
    @FXML
    private TextField firstName;
    @FXML
    private TextField lastName;
    @FXML
    private VBox signup1Container;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeader("Sign Up - Step 1 of 3");
    }

    @FXML
    private void handleContinueClicked(ActionEvent event) {
        // Only emptiness is checked, so a name of a single space passes and is stored as typed.
        if (!firstName.getText().isEmpty() && !lastName.getText().isEmpty()) {
            data.put(IUser.FNAME, firstName.getText());
            data.put(IUser.LNAME, lastName.getText());
            DesktopApp.loadView(DesktopApp.signup2Fxml, data);
        } else {
            DesktopApp.showError("Please enter both first name and last name");
        }
    }

    @Override
    public void onCreate(Object _data) {
        // A null or non-Map argument gives a fresh empty map, so the fields keep their blank
        // state.
        if (_data instanceof Map) {
            // Unchecked cast; the values are assumed to be Strings because they are passed
            // straight to setText.
            data = Map.class.cast(_data);
        } else {
            data = new HashMap<>();
        }

        try {
            if (data.containsKey(IUser.FNAME)) {
                firstName.setText(data.get(IUser.FNAME));
            }

            if (data.containsKey(IUser.LNAME)) {
                lastName.setText(data.get(IUser.LNAME));
            }

        } catch (Exception _e) {
        }
    }

    @Override
    public void refresh(Object data) {

    }

    @Override
    public void onDestroy(Object data) {

    }
}
