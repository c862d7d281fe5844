/*
 * One entry in a menu of new actions. FXML injects the pane and labels, and initialize fills them
 * with the title and description. Hovering shows a popup holding the description beside the entry,
 * and clicking calls the matching LeftMenuController creation method and adds one usage count. The
 * popup is built in the constructor, before injection, while mouseEntered and setUI need the
 * injected actionContainer.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.util.menu.ClickMenuActions.ClickMenuAction;
import com.eldanex.usage.client.IUsageService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Popup;

public class NewActionItemController implements Lifecycle, Initializable{

    @FXML
    Pane actionContainer;
    @FXML
    private Label titleLabel;
     @FXML
    private Text descLabel;
    
    @FXML
    private TextFlow descContainer;
    private double defaultContHeight;
    
     public final String title,description;
    LeftMenuController mainController;
    LeftMenuController.MenuAction act;
    IUsageService usageService;


    /**
     * The first string becomes the title; the second becomes both the description and the popup
     * text.
     */
    public NewActionItemController(String act1, String ttl, LeftMenuController mainConroller, LeftMenuController.MenuAction action) {
    
    this.title = act1 ;
    this.description = ttl;
    this.mainController = mainConroller;
    this.act =action;
    usageService = DesktopApp.getInstance().getShareService().getUsageService();
    
            Label label = new Label(ttl);
            label.setWrapText(true);
            label.setMaxWidth(400);
            label.setStyle("-fx-background-color: white;-fx-padding:20;-fx-font-weight: 800;-fx-border-width: 10;-fx-border-color:#F2F2F2;");
            // The popup field initializer runs before this constructor body, so popup is already
            // non-null here even though it is declared further down.
            popup.getContent().add(label);
            
            // Auto-fix keeps the popup on screen; it also closes on focus loss or Escape.
            popup.setAutoFix(true);
            popup.setAutoHide(true);
            popup.setHideOnEscape(true);
   
    }

    
    /**
     * Uses FXML-injected fields, so it only works once injection is done, which is why initialize
     * calls it.
     */
    private void setUI(){
    
       
         this.actionContainer.getStyleClass().add("newActionMenuItems");
        titleLabel.setText(title);
        descLabel.setText(description);
        defaultContHeight = this.actionContainer.getPrefHeight();
        descLabel.setStyle("-fx-font-family: 'Open Sans';-fx-font-size: 12px;-fx-font-style: normal;-fx-font-weight: normal;");
       
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
         setUI();
    }

    @Override
    public void onCreate(Object object) {
       
    }

    @Override
    public void refresh(Object object) {
       
    }

    @Override
    public void onDestroy(Object object) {
        
    }
  @FXML
    private void handleItemClicked(MouseEvent event) {
       // Each listed MenuAction opens one creation flow and records its own usage key with a count
       // of 1; any other value does nothing.
       switch(act){
       
        case MESSAGE:
            mainController.newMessage();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_MESSAGE.name(), 1);
            break;
        case LINK:
            mainController.newLink();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_WEBLINK.name(), 1);
            break;
        case CHAT:
            mainController.newChat();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_CONVERSATION.name(), 1);
            break;
        case SHARE:
            mainController.newShare();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_DRIVE.name(), 1);
            break;
        case WEBDROP:
            mainController.newDrop();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_WEBDROP.name(), 1);
            break;
        case SYNC:
            mainController.newSync();
            usageService.addUsage(ClickMenuAction.CLICK_MENU_SYNC.name(), 1);
            break;
        default:
            break;
       
       }
    }

    @FXML
    private void mouseExited(MouseEvent event) {
       // Pairs with mouseEntered so the popup is visible only while the pointer is over the entry.
       popup.hide();
    }

    Popup popup = new Popup();

    @FXML
    private void mouseEntered(MouseEvent event) {
        Bounds res = DesktopApp.getScreenBounds(actionContainer);
        // The popup is placed to the right of the entry: its x is the entry's left screen edge
        // plus its width, and its y is 5 px above the entry's top.
        popup.show(actionContainer, res.getMinX() + actionContainer.getWidth(), res.getMinY() - 5);

    }
    
}
