/*
 * Backs the help screen. Each button runs one diagnostics check through the app's help service and
 * appends the result to a bound label, and a combined button runs all five. initialize builds the
 * online contact list that the contact test picks from. The contact test opens a group chat, posts
 * this device's test messages, asks the contact by DIAGNOSTICS_START to post theirs, then polls on
 * a background thread before cleaning up with DIAGNOSTICS_END. A report of all checks can also be
 * submitted as a support issue.
 */
package com.eldanex.apps.app.help;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.MessageCodes;
import com.eldanex.apps.SpaceRecord;
import com.eldanex.apps.account.feedback.RedmineIssueSubmitter;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLUtil;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

/**
 * FXML Controller class where help information is shown
 *
 */
public class HelpController implements Initializable {

    @FXML
    private ComboBox<String> contactComboBox;
    @FXML
    private HeaderController headerController;
    @FXML
    private Label isInternetAvailableLabel;
    @FXML
    private Label fileSystemAccessLabel;
    @FXML
    private Label currentLicensingLabel;
    @FXML
    private Label canEldanexSendLabel;
    @FXML
    private Label canEldanexReceiveLabel;
    @FXML
    private Label contactConnectivityResultLabel;

    /**
     * Each label's text is bound to one of these properties, so handlers change what is shown by
     * setting the property.
     */
    private final StringProperty fileSystemAccessString = new SimpleStringProperty("Does Transferly have file system access?");
    private final StringProperty isInternetAvailableString = new SimpleStringProperty("Is internet available?");
    private final StringProperty currentLicensingString = new SimpleStringProperty("Is current licensing valid?");
    private final StringProperty canEldanexSendString = new SimpleStringProperty("Can Transferly send files?");
    private final StringProperty canEldanexReceiveString = new SimpleStringProperty("Can Transferly receive files?");
    private final StringProperty contactConnectivityResultString = new SimpleStringProperty("");

    /**
     * Holds the online contacts in the same order as the combo box entries, so a choice can be
     * traced back to its user and device.
     */
    private List<Map<String, String>> onlineContacts;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        headerController.setHeaderGreen("Help");
        headerController.setHelpPage("plans/");
        isInternetAvailableLabel.textProperty().bind(isInternetAvailableString);
        fileSystemAccessLabel.textProperty().bind(fileSystemAccessString);
        currentLicensingLabel.textProperty().bind(currentLicensingString);
        canEldanexSendLabel.textProperty().bind(canEldanexSendString);
        canEldanexReceiveLabel.textProperty().bind(canEldanexReceiveString);
        contactConnectivityResultLabel.textProperty().bind(contactConnectivityResultString);

        onlineContacts = new LinkedList<>();
        ObservableList contactDisplayList = FXCollections.observableArrayList();
        List<Map<String, String>> contacts = DesktopApp.getService().getContactsService()
                .getDevices("", 0, true);
        try {
            for (Map<String, String> contact : contacts) {
                boolean isOnline = DesktopApp.getService().getContactsService()
                        .isOnline(contact.get(IUser.USERID), contact.get(IUser.DEVICEID));
                if (isOnline) {
                    String name = contact.get(IUser.FNAME) + " " + contact.get(IUser.LNAME);
                    // A missing first or last name turns into the text null when concatenated, so
                    // any name containing null is replaced with a first-name lookup.
                    if (name.contains("null")) {
                        name = DesktopApp.getService().getContactsService().getFirstName(contact.get(IUser.USERID));
                    }
                    String deviceName = DesktopApp.getService().getContactsService().getDeviceProperty(contact.get(IUser.USERID),
                            contact.get(IUser.DEVICEID), IUser.SYS_UNAME);
                    onlineContacts.add(contact);
                    // The display text is the name followed by the device name in parentheses, for
                    // example Ann Lee (laptop); the contact test later parses out the part in
                    // parentheses.
                    contactDisplayList.add(name + " (" + deviceName + ")");
                }
            }
            // The placeholder keeps the box from looking empty; it matches no contact, so choosing
            // it makes the contact test return early.
            if (contactDisplayList.isEmpty()) {
                contactDisplayList.add("No online contacts");
            }
            contactComboBox.setItems(contactDisplayList);
        } catch (Exception e) {
        }
    }

    /**
     * Open the web browser to help docs
     */
    @FXML
    private void handleOnlineHelpDocsClicked(MouseEvent t) {
        try {
            // Failures to build the URI or to open the browser are ignored.
            URI uri = new URI("https://www.transferly.example/help");
            DesktopApp.openBrowser(uri);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the five checks one after another on the calling thread, in the order internet, file
     * system, license, send, receive; the send check repeats the file-system check itself.
     */
    @FXML
    private void handleRunAllDiagnostics(MouseEvent t) {
        handleIsInternetAvailable(t);
        handleFileSystemAccess(t);
        handleIsLicensingValid(t);
        handleCanSendFiles(t);
        handleCanReceiveFiles(t);
    }

    @FXML
    private void handleIsInternetAvailable(MouseEvent t) {
        try {
            boolean result = DesktopApp.getHelpService().isInternetAvailable();
            // The new text is the current label text plus the result, so each rerun appends
            // another Passed or Failed.
            if (result == true) {
                isInternetAvailableString.setValue(isInternetAvailableString.getValue() + " Passed!");
            } else {
                isInternetAvailableString.setValue(isInternetAvailableString.getValue() + " Failed!");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleFileSystemAccess(MouseEvent t) {
        try {
            // Passing true deletes the scratch file once the check is done.
            boolean result = DesktopApp.getHelpService().checkFileSystemAccess(true);
            if (result == true) {
                fileSystemAccessString.setValue(fileSystemAccessString.getValue() + " Passed!");
            } else {
                fileSystemAccessString.setValue(fileSystemAccessString.getValue() + " Failed!");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleCanSendFiles(MouseEvent t) {
        try {
            boolean result = DesktopApp.getHelpService().canSendFiles();
            if (result) {
                // The speed is read back from the preference that canSendFiles stored during this
                // run; 0 is the fallback when none exists.
                canEldanexSendString.setValue(canEldanexSendString.getValue() + " Passed! Upload Speed: " +
                        PreferencesService.getPref("PREFERENCE_DIAGNOSTIC_UPLOAD_SPEED", "0") + " Kbps");
            } else {
                canEldanexSendString.setValue(canEldanexSendString.getValue() + " Failed!");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleCanReceiveFiles(MouseEvent t) {
        try {
            boolean result = DesktopApp.getHelpService().canReceiveFiles();
            if (result) {
                // The download speed comes from the preference canReceiveFiles stored, with the
                // same 0 fallback.
                canEldanexReceiveString.setValue(canEldanexReceiveString.getValue() + " Passed! Download Speed: " +
                        PreferencesService.getPref("PREFERENCE_DIAGNOSTIC_DOWNLOAD_SPEED", "0") + " Kbps");
            } else {
                canEldanexReceiveString.setValue(canEldanexReceiveString.getValue() + " Failed!");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleIsLicensingValid(MouseEvent t) {
        try {
            boolean result = DesktopApp.getHelpService().hasValidLicense();
            if (result == true) {
                currentLicensingString.setValue(currentLicensingString.getValue() + " Passed!");
            } else {
                currentLicensingString.setValue(currentLicensingString.getValue() + " Failed!");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void handleContactConnectivityTest(MouseEvent t) {
        try {
            // Nothing is selected yet, so no test starts.
            if (contactComboBox.getValue() == null) {
                return;
            }
            contactConnectivityResultString.setValue("Beginning contact connectivity test... please remain on this screen for 3-5 minutes.");

            Map<String, String> sendToContact = null;
            // Takes the text between the first ( and the final character, so Ann Lee (laptop)
            // gives laptop. For the placeholder No online contacts, indexOf returns -1, so the
            // slice is No online contact, which matches no device.
            String deviceName = contactComboBox.getValue().substring(contactComboBox.getValue()
                    .indexOf("(") + 1, contactComboBox.getValue().length() - 1);
            // The first online contact whose device name matches wins, so two contacts with the
            // same device name resolve to the earlier one.
            for (Map<String, String> contact : onlineContacts) {
                String contactName = DesktopApp.getService().getContactsService().getDeviceProperty(contact.get(IUser.USERID),
                        contact.get(IUser.DEVICEID), IUser.SYS_UNAME);
                if (contactName.equals(deviceName)) {
                    sendToContact = contact;
                    break;
                }
            }
            if (sendToContact == null) {
                return;
            }
            List<Map<String, String>> contacts = new LinkedList<>();
            contacts.add(sendToContact);
            // A random UUID names the new space, which reaches the contact through the start
            // message.
            final String spaceId = UUID.randomUUID().toString();

            //send message to contact so they can start their portion of diagnostics as well
            DesktopApp.getService().getChatService().addGroupChat(spaceId, DesktopApp.getService().getUserService()
                    .getSelfID(), "Diagnostics Test", "", contacts, new HashMap<>());
            // This device's test messages go into the space before the contact is asked to add
            // theirs.
            DesktopApp.getHelpService().sendTestMessages(spaceId);
            DesktopApp.getService().getMessageService().sendMessage(sendToContact.get(IUser.USERID),
                    sendToContact.get(IUser.DEVICEID), MessageCodes.DIAGNOSTICS_START, XMLUtil.xmlTag(ISpace.SPACEID, spaceId));

            final String contactUserId = sendToContact.get(IUser.USERID);
            final String contactDeviceId = sendToContact.get(IUser.DEVICEID);
            // Validation sleeps between polls, so it runs on its own thread and keeps the screen
            // responsive; the final strings are captured for it.
            Thread validateTestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    validateContactTest(spaceId, contactUserId, contactDeviceId);
                }
            });
            validateTestThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the space up to 12 times, 10 seconds apart (about two minutes), for the four test
     * messages. Because this runs off the FX thread, results reach the label through
     * Platform.runLater.
     */
    private void validateContactTest(String spaceId, String contactUserId, String contactDeviceId) {
        boolean hasSentFile = false;
        boolean hasSentMessage = false;
        boolean hasReceivedFile = false;
        try {
            //poll until the space holds all 4 test messages and every check has passed
            int tries = 0;
            while (tries < 12) {
                Thread.sleep(10000);
                IPagedResult pr = DesktopApp.getService().getChatService().getMessages(spaceId, MessageCodes.CREATED, true, 10);
                // Until exactly four messages exist, the pass is counted and nothing is checked.
                if (pr.getTotal() != 4) {
                    tries++;
                    continue;
                }
                for (Map<String, String> messageMap : pr.next()) {
                    ChatMessage message = new ChatMessage(messageMap);
                    // Each message sets one flag. A flow-1 message with files checks that its
                    // first file reached the contact, and a flow-1 message without files checks
                    // that it was sent. Any other message with files passes once nothing is
                    // pending to receive from the contact.
                    if (message.getFlow() == 1 && message.hasFiles()) {
                        //check for file receipt
                        List<Map<String, String>> files = DesktopApp.getService().getChatService().getFiles(message.getMessageId());
                        Map<String, String> firstFile = files.get(0);
                        hasSentFile = DesktopApp.getService().getFilesService().isAlreadyXfered(spaceId,
                                firstFile.get(IFile.FILEID), contactUserId, contactDeviceId,
                                IFile.FILE_STATUS_SENT);
                    } else if (message.getFlow() == 1) {
                        //only check for send on all messages
                        hasSentMessage = DesktopApp.getService().getChatService().isMessageSent(spaceId, message.getMessageId());
                    } else if (message.hasFiles()) {
                        //check for receive
                        boolean pendingContactReceive = DesktopApp.getService().getFilesService().hasNextPendingReceive(spaceId,
                                contactUserId, contactDeviceId);
                        hasReceivedFile = !pendingContactReceive;
                    }
                }

                // Polling stops as soon as all three flags hold in one pass.
                if (hasSentFile && hasSentMessage && hasReceivedFile) {
                    Platform.runLater(() -> contactConnectivityResultString.setValue("All tests passed for the contact connectivity test"));
                    break;
                }
                tries++;
            }

            // On failure the label is cleared first, then each failed check adds a line. runLater
            // runs tasks in the order they were posted, so each append sees the text left by the
            // one before.
            if (!hasSentFile || !hasSentMessage || !hasReceivedFile) {
                Platform.runLater(() -> contactConnectivityResultString.setValue(""));
            }
            if (hasSentFile == false) {
                Platform.runLater(() -> contactConnectivityResultString.setValue("Transferly was not able to send file to " + contactUserId));
            }
            if (hasSentMessage == false) {
                Platform.runLater(() -> contactConnectivityResultString.setValue(contactConnectivityResultString.getValue()
                        + "\nTransferly was not able to send message to contact"));
            }
            if (hasReceivedFile == false) {
                Platform.runLater(() -> contactConnectivityResultString.setValue(contactConnectivityResultString.getValue()
                        + "\nTransferly was not able to receive a file from contact"));
            }
        } catch (Exception e) {

        } finally {
            //cleanup
            try {
                // Cleanup runs after success, timeout or an exception. Each step has its own
                // catch, so a failed delete still sends the end message, which lets the contact's
                // protocol delete its copy of the chat.
                DesktopApp.getService().getSpaceService().deleteSpace(spaceId);
            } catch (Exception ex) {
            }
            try {
                DesktopApp.getService().getMessageService().sendMessage(contactUserId, contactDeviceId,
                        MessageCodes.DIAGNOSTICS_END, SpaceRecord.toSpaceXml(spaceId));
            } catch (Exception ex) {
            }
        }
    }

    @FXML
    private void handleSendDiagnosticsToEldanex(MouseEvent t) {
        // All five checks run synchronously before the report is built, so the speed preferences
        // read below come from this run unless a transfer check failed before storing.
        final boolean isInternetAvailable = DesktopApp.getHelpService().isInternetAvailable();
        final boolean isLicensingValid = DesktopApp.getHelpService().hasValidLicense();
        final boolean isFileSystemAccessible = DesktopApp.getHelpService().checkFileSystemAccess(true);
        final boolean canFileSend = DesktopApp.getHelpService().canSendFiles();
        final boolean canReceiveFile = DesktopApp.getHelpService().canReceiveFiles();
        final StringBuilder report = new StringBuilder();
        report.append("\nTransferly User ID =  " + DesktopApp.getService().getUserService().getSelfID());
        report.append("\nTransferly Full Name = " + DesktopApp.getService().getContactsService()
                .getFullName(DesktopApp.getService().getUserService().getSelfID()));
        report.append("\nTransferly Version details = 5.9.0.0-121721.1619(5.9.0.0-121721.1619)");
        report.append("\nTransferly Device ID = " + DesktopApp.getService().getNetworkService().getSelfDeviceID());
        report.append("\n\nIs internet available returned: " + isInternetAvailable);
        report.append("\nIs licensing valid returned: " + isLicensingValid);
        report.append("\nIs file system accessible returned: " + isFileSystemAccessible);
        report.append("\nCan transferly send a file returned: " + canFileSend);
        report.append("\nCan transferly receive a file returned: " + canReceiveFile);
        report.append("\n\nUpload Speed: " + PreferencesService.getPref("PREFERENCE_DIAGNOSTIC_UPLOAD_SPEED",
                "0") + " Kbps");
        report.append("\nDownload Speed: " + PreferencesService.getPref("PREFERENCE_DIAGNOSTIC_DOWNLOAD_SPEED",
                "0") + " Kbps");

        DesktopApp.showWaitCursor();
        // Submission runs on a background Task, and the info dialog is posted back to the FX
        // thread. The default cursor is restored in finally, whether or not submission succeeds.
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    final String subject = "Diagnostics for " + DesktopApp.getService().getUserService().getSelfID();
                    // Sends the assembled report text with a subject that names the user ID.
                    RedmineIssueSubmitter.submitIssue("Support", subject, "", report.toString());
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            DesktopApp.showInfo("Diagnostics have been sent to Transferly");
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    DesktopApp.showDefaultCursor();
                }
                return Boolean.TRUE;
            }
        };
        new Thread(task).start();
    }
}
