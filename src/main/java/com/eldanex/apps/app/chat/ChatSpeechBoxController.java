/*
 * Fills a speech-box view from a message map that arrives as a SETPARAMS view event. showMessage
 * defers all work to the FX thread and writes the description, with HTML tags removed, into the
 * text label. When the map flags attachments, it fetches them by message ID from the chat service
 * and adds a thumbnails view to tnContainer. Missing or malformed fields are skipped silently so
 * the rest still renders.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.ViewEvents;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IMessage;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ChatSpeechBoxController implements ICallback<ViewEvents.ViewEventType, Object>,
        Initializable
{
    @FXML
    private Label status;
    @FXML
    private Label displayedText;
    @FXML
    private HBox tnContainer;
    /**
     * Raw map set by handleEvent and read later inside the queued runnable.
     */
    Map message;

    public void initialize(URL url, ResourceBundle rb)
    {
        //do nothing.
    }

    @Override
    public void handleEvent(ViewEvents.ViewEventType event, Object data)
    {
        if (event == ViewEvents.ViewEventType.SETPARAMS)
        {
            // Throws ClassCastException for data that is not a Map; other event types are ignored.
            this.message = (Map) Map.class.cast(data);
            showMessage();
        }
    }

    private void showMessage()
    {
        // Queued on the FX thread because the work changes labels and children in the scene.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Stays -1 when the ID is missing or not numeric; a string such as "42" parses
                    // to 42.
                    long messageId = -1;
                    try
                    {
                        //to parse the message ID - either as Long or as string
                        if (message.get(IMessage.MESGID) instanceof Long)
                        {
                            messageId = ((Long) message.get(IMessage.MESGID));
                        } else
                        {
                            messageId = Long.parseLong(message.get(IMessage.MESGID).toString());
                        }
                    } catch (Exception e)
                    {
                        //let it go
                    }
                    String desc = "";
                    try
                    {
                        /*
                         * get the desc, strip any html tags
                         */
                        desc = message.get(IMessage.DESCRIPTION).toString();
                        // Removes everything from a < to the next >, so "<b>Hi</b> there" becomes
                        // "Hi there".
                        desc = desc.replaceAll("\\<[^>]*>", "");
                        desc = desc.trim();
                    } catch (Exception e)
                    {
                        //let it go
                    }
                    displayedText.setText(desc);

                    //check if a message contains file attachments
                    if (message.containsKey(IMessage.HASFILES) &&
                            message.get(IMessage.HASFILES).toString().equalsIgnoreCase(Byte.toString((byte) 1)))
                    {
                        // This runs on the FX thread and waits for the service call to return; if
                        // the ID parse failed, files are requested for ID -1.
                        List<Map<String, String>> files = DesktopApp.getService()
                                .getChatService().getFiles(messageId);

                        //display the attachments as thumbnails
                        Map data = new HashMap();
                        data.put(IMessage.FILES, files);
                        tnContainer.getChildren().add(DesktopApp.loadViewWithController(
                                DesktopApp.thumbnailsFxml, data).parent);
                    }
                } catch (Exception e)
                {
                    // Failures from the lookup or the view loading are printed, not passed on.
                    e.printStackTrace();
                }
            }
        });
    }

}
