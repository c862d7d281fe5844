/*
 * Drives the form for starting a group chat. initialize titles the header, sets its help page and
 * hands the selectedDevices list to the contacts selection controller, and onCreate swaps in a
 * list from the caller and forwards it too. The add handler sends the subject, the description and
 * that list to the chat service as a new group chat, then opens the chat view with the returned
 * map. Cancel empties the list and returns to the inbox.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.app.contacts.ContactsSelectionController;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.IMessage;
import com.eldanex.core.service.IChatService;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import resources.RB;

public class ChatNewController implements Lifecycle, Initializable
{

    /**
     * Recipients for the new chat; the same list object reaches both the contacts selection
     * controller and addGroupChat.
     */
    List<Map<String, String>> selectedDevices = new ArrayList<>();
    @FXML
    private TextField subjectfield;
    @FXML
    private TextArea descTextArea;
    String searchText = null;
    @FXML
    public HeaderController headerController;
    @FXML
    public ContactsSelectionController contactsSelectionController;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        headerController.setHeader(RB.getString("chatnew.head.label"));
        headerController.setHelpPage("chat-help/new-chat/");
        contactsSelectionController.onCreate(selectedDevices);
    }

    @Override
    public void onCreate(Object data)
    {
        // Replaces the list from initialize with the caller's list; the cast checks only that data
        // is a List, not its element types.
        this.selectedDevices = (List<Map<String, String>>) data;
        contactsSelectionController.onCreate(data);
    }

    @Override
    public void onDestroy(Object data)
    {
    }

    @Override
    public void refresh(Object data)
    {
    }

    @FXML
    private void handleAddButtonClicked(MouseEvent event)
    {
        String subject = subjectfield.getText();
        String description = descTextArea.getText();
        HashMap options = new HashMap();
        // The group flag goes in as the string "true" rather than a Boolean.
        options.put(IMessage.ISGROUPCHAT, true + "");

        try
        {
            IChatService chatService = DesktopApp.getInstance().getService().getChatService();
            // A fresh random UUID is made on each click, so pressing add twice requests two
            // separate chats.
            Map addChat = chatService.addGroupChat(UUID.randomUUID().toString(),
                    DesktopApp.getInstance().getService().getUserService().getSelfID(),
                    subject, description, this.selectedDevices, options);
            DesktopApp.showMainCenter(DesktopApp.chatFxml, addChat);
            DesktopApp.showPopup(RB.getString("chatnew.label.added"));
        } catch (Exception ex)
        {
            // Any failure, from the service lookup to navigation, is shown to the user as its
            // message instead of propagating.
            DesktopApp.showError(ex.getMessage());
        }
    }

    @FXML
    private void handleCancelButtonClicked(MouseEvent event)
    {

    }

    @FXML
    public void cancel()
    {
        // Clears the list in place, which also empties a list passed in through onCreate.
        selectedDevices.clear();
        DesktopApp.showMainCenter(DesktopApp.getInstance().inboxView(), null);
    }
}
