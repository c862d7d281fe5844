/*
 * A menu item whose visible content is a node loaded from newActionItemFxml with its own
 * NewActionItemController, built from the same arguments; title and description are kept only for
 * toString.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;

import javafx.scene.control.CustomMenuItem;

public final class ActionMenuItem extends CustomMenuItem{

    private String title;
    private String description;

    public ActionMenuItem(String actionOrTitle, String actionOrDescription, LeftMenuController mc, LeftMenuController.MenuAction menuAction) {
        super(DesktopApp.loadNodeWithController(DesktopApp.newActionItemFxml, new NewActionItemController(actionOrTitle, actionOrDescription, mc, menuAction)));
        this.title = actionOrTitle;
        this.description = actionOrDescription;
    }

    /**
     * Example: title Open and description Opens a file give "title:Open, desc:Opens a file".
     */
    @Override
    public final String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("title:");
        sb.append(title);
        sb.append(", desc:");
        sb.append(description);
        return sb.toString();
    }
}
