/*
 * Declares the six actions a click menu can trigger, as an enum nested in an IUsage subtype.
 */
package com.eldanex.apps.util.menu;

import com.eldanex.base.service.IUsage;

public interface ClickMenuActions extends IUsage {
	
	public enum ClickMenuAction {

		CLICK_MENU_MESSAGE, 
		CLICK_MENU_WEBLINK, 
		CLICK_MENU_WEBDROP, 
		CLICK_MENU_SYNC, 
		CLICK_MENU_CONVERSATION, 
		CLICK_MENU_DRIVE
		
	};

}
