/*
 * Builds one chat entry as an HBox holding a single BorderPane, whose top is a header row and
 * whose centre is the text or the attachment thumbnails. The text constructors call
 * initialiseDefaults and then setupElements, which picks the receiver or sender layout from the
 * direction. The attachment constructor builds its own header and calls configureForFile instead.
 * initialiseDefaults has to run first because each layout method reads the two background fields,
 * and setStatusDelivered can later relabel the status.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IMessage;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;

/**
 * single speech box in a chat
 */
public class ChatSpeechBox extends HBox implements Initializable
{

    /**
     * color of sender speech box
     */
    private Color DEFAULT_SENDER_COLOR = Color.WHITE;
    /**
     * color of receiver speech box
     */
    private Color DEFAULT_RECEIVER_COLOR = Color.WHITE;
    /**
     * background on sender side
     */
    private Background DEFAULT_SENDER_BACKGROUND;
    /**
     * background on receiver side
     */
    private Background DEFAULT_RECEIVER_BACKGROUND;
    /**
     * Text shown in the centre; when it is null, setupElements falls back to attachment's string
     * form.
     */
    private String message;
    private Node attachment;
    /**
     * LEFT selects the receiver layout; setupElements treats every other value, null included, as
     * the sender side.
     */
    private MessageSide direction;
    /**
     * Set only by the attachment constructor, where it caps the box width and is passed to the
     * thumbnails view; otherwise it stays 0.
     */
    private int messageBoxWidth;
    private BorderPane messageContainer = new BorderPane();
    /**
     * Header label that setStatusDelivered rewrites; on the sender side setupElements replaces it
     * with a new "Pending" label.
     */
    private Label status;
    private Label displayedText;
    private SVGPath directionIndicator;

    /**
     * use this constructor if the message holds text content only
     */
    public ChatSpeechBox(String message, MessageSide direction)
    {
        this.message = message;
        this.direction = direction;
        initialiseDefaults();
        this.setPadding(new Insets(5));
        setupElements();
    }

    public ChatSpeechBox(Image profilePic, String lastLoginTime, String commentText, MessageSide direction)
    {
        // A radius-10 circle filled with the profile picture gives a 20-pixel round avatar.
        Circle icon = new Circle(10);
        icon.setFill(new ImagePattern(profilePic));
        icon.setStroke(Color.GREY);
        this.message = commentText;
        this.direction = direction;
        status = new Label(lastLoginTime);
        HBox iconText = new HBox();
        iconText.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        //start after prefix
        this.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
        iconText.setSpacing(5.0);
        iconText.getChildren().addAll(icon, status);
        messageContainer.setStyle("-fx-border-color: #750303; -fx-border-width: 1px 0px 0px 0px");
        messageContainer.setTop(iconText);

        initialiseDefaults();
        // For any direction other than LEFT, setupElements overwrites the top set above with a
        // "Me:" row and a new status label, so the avatar and time shown here survive only on the
        // LEFT side.
        setupElements();
    }

    /**
     * use this constructor if the message holds attachment thumbnails only
     */
    public ChatSpeechBox(Image profilePic, String messageStatus, List<Map<String, String>> files, MessageSide speechDirection, int messageBoxWidth)
    {
        direction = speechDirection;
        status = new Label(messageStatus);
        this.messageBoxWidth = messageBoxWidth;
        // Caps the whole box at the width given by the caller.
        this.setMaxWidth(this.messageBoxWidth);

        // The outbound side gets a "Me:" caption; every other direction, null included, gets the
        // avatar row.
        if (speechDirection == MessageSide.RIGHT)
        {
            Label me = new Label("Me:  ");
            HBox iconText = new HBox();
            iconText.getChildren().addAll(me, status);
            iconText.setPadding(new Insets(5.0, 0.0, 0.0, 5.0));
            messageContainer.setTop(iconText);
        } else
        {
            messageContainer.setStyle("-fx-border-color: #750303; -fx-border-width: 1px 0px 0px 0px");
            Circle icon = new Circle(10);
            icon.setFill(new ImagePattern(profilePic));
            icon.setStroke(Color.WHITE);
            // Replaces the label created above with an identical one, and this is the label
            // setStatusDelivered later changes.
            status = new Label(messageStatus);
            HBox iconText = new HBox();
            iconText.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
            //start after prefix
            this.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
            // Wrapped through borderpane so the avatar sits on the left and the status fills the
            // rest of the row.
            iconText.getChildren().addAll(borderpane(icon, status));
            messageContainer.setTop(iconText);
        }

        initialiseDefaults();
        // setupElements is not called on this path, so displayedText stays null for attachment
        // boxes.
        configureForFile(files, speechDirection);
    }

    /**
     * set color and background to default values
     */
    private void initialiseDefaults()
    {
        // Both colours are white, so sender and receiver share the same square-cornered fill; only
        // the border colours set elsewhere tell them apart.
        DEFAULT_SENDER_BACKGROUND = new Background(
                new BackgroundFill(DEFAULT_SENDER_COLOR,
                        new CornerRadii(0, 0, 0, 0, false), Insets.EMPTY));
        DEFAULT_RECEIVER_BACKGROUND = new Background(
                new BackgroundFill(DEFAULT_RECEIVER_COLOR,
                        new CornerRadii(0, 0, 0, 0, false), Insets.EMPTY));
    }

    /**
     * create the elements of a speech box - header and message content
     */
    private void setupElements()
    {
        if (message != null)
        {
            displayedText = new Label(message);
        } else
        {
            displayedText = new Label(attachment.toString());
        }

        // Wrapping lets long text grow downward within the width limit bound in the configure
        // methods.
        displayedText.setWrapText(true);
        //logic to determine where the speech box is supposed to be loaded/positioned.
        if (direction == MessageSide.LEFT)
        {
            messageContainer.setStyle("-fx-border-color: #750303; -fx-border-width: 1px 0px 0px 0px");
            messageContainer.setBackground(DEFAULT_RECEIVER_BACKGROUND);
            configureForReceiver();

        } else
        {
            messageContainer.setStyle("-fx-border-color:  #369B9B; -fx-border-width: 1px 0px 0px 0px");
            // Every outbound text box starts as "Pending", and any label created by a constructor
            // is dropped here.
            status = new Label("Pending");
            Label me = new Label("Me:   ");
            me.setStyle("-fx-font-size: 16px;-fx-font-weight: bold;");
            me.setTextFill(Color.web("#369B9B"));
            HBox iconText = new HBox();
            iconText.getChildren().addAll(me, status);
            iconText.setSpacing(5.0);
            messageContainer.setTop(iconText);

            messageContainer.setBackground(DEFAULT_SENDER_BACKGROUND);
            configureForSender();
        }

    }

    /**
     * configure the speech box if it holds outbound chat messages
     */
    private void configureForSender()
    {
        displayedText.setBackground(DEFAULT_SENDER_BACKGROUND);
        messageContainer.setCenter(displayedText);

        // The binding keeps the container at 90% of this box as it resizes; a box 400 pixels wide
        // limits it to 360 pixels.
        messageContainer.maxWidthProperty().bind(this.widthProperty().multiply(0.90));
        // setAll replaces any earlier children, so the container is the box's only child.
        this.getChildren().setAll(messageContainer);
        setAlignment(Pos.CENTER_RIGHT);
    }

    /*
     * configure the speech box if it is to load inbound chat messages
     */
    private void configureForReceiver()
    {
        displayedText.setBackground(DEFAULT_RECEIVER_BACKGROUND);
        messageContainer.setBackground(DEFAULT_RECEIVER_BACKGROUND);

        messageContainer.setCenter(displayedText);
        // Keeps short text at the top-left of the centre region rather than centred.
        BorderPane.setAlignment(displayedText, Pos.TOP_LEFT);
        messageContainer.maxWidthProperty().bind(this.widthProperty().multiply(0.90));
        this.getChildren().setAll(messageContainer);
        setAlignment(Pos.CENTER_LEFT);
    }

    /*
     * configure the speech box if it holds attachment thumbnails
     */
    private void configureForFile(List<Map<String, String>> files, MessageSide speechDirection)
    {
        HBox tnContainer = new HBox();
        // Raw map of view parameters: the file list goes under IMessage.FILES and the box width
        // under an integer key.
        Map data = new HashMap();
        data.put(IMessage.FILES, files);
        data.put(640, messageBoxWidth);
        messageContainer.maxWidth(150);

        // A direction that is neither LEFT nor RIGHT adds no content and no child at all.
        if (speechDirection == MessageSide.LEFT)
        {
            tnContainer.setAlignment(Pos.CENTER_LEFT);
            // Loads the thumbnails view with its controller and adds the view's root node.
            tnContainer.getChildren().add(DesktopApp.loadViewWithController(DesktopApp.thumbnailsFxml, data).parent);
            messageContainer.setBackground(DEFAULT_RECEIVER_BACKGROUND);
            tnContainer.setPadding(new Insets(5.0));
            messageContainer.setCenter(tnContainer);

            this.getChildren().setAll(messageContainer);
            setAlignment(Pos.CENTER_LEFT);
        } else if (speechDirection == MessageSide.RIGHT)
        {
            messageContainer.setStyle("-fx-border-color:  #369B9B; -fx-border-width: 1px 0px 0px 0px");
            tnContainer.setAlignment(Pos.CENTER);
            tnContainer.getChildren().add(DesktopApp.loadViewWithController(DesktopApp.thumbnailsFxml, data).parent);
            tnContainer.setPadding(new Insets(5.0));
            messageContainer.setCenter(tnContainer);
            messageContainer.setBackground(DEFAULT_SENDER_BACKGROUND);
            this.getChildren().setAll(messageContainer);
            setAlignment(Pos.CENTER_RIGHT);
        }
    }

    /**
     * this method aligns all elements in the same left/right position relative to the icon
     *
     */
    private BorderPane borderpane(Circle icon, Label text)
    {
        BorderPane x = new BorderPane();
        x.setLeft(icon);
        x.setCenter(text);
        return x;
    }
    public void setStatusDelivered()
    {
        // Only changes text, so it affects whichever label the status field currently holds.
        status.setText("Delivered");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
