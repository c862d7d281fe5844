/*
 * Puts an icon with a two-item popup menu in the system tray, subscribes a
 * NotificationEventHandler to application events, and shows balloon messages on the icon. Events
 * arrive through the handler, which calls showNotification; that method checks the user preference
 * and tray support, moves to the JavaFX thread, and displayNotification picks the message type.
 * Menu and mouse actions run on the AWT thread and hand window work to JavaFX through
 * Platform.runLater with WindowRaiser, sharing the stage field. unsubscribe should be called with
 * the same instance to remove the callback.
 */
package com.eldanex.apps;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLUtil;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.AbstractAction;

import resources.RB;

/**
 * Encapsulates the System Tray logic. Subscribes to events & shows a tray notification in response to
 * an incoming event. Also processes user interaction events on the tray icon and its popup menu.
 * 
 *
 */
public class TrayNotifier
{
	private TrayIcon trayIcon;		//holds the tray svc tray icon
	Stage stage;				//reference to main app window JavaFX stage
	private ICallback<IEvent.EVENT, Object> callback; 
	
	public TrayNotifier(Stage stage)
	{
		// The callback is created before the tray check so unsubscribe always has a non-null
		// callback to remove.
		callback = new NotificationEventHandler(this);
		this.stage = stage;        
        try
        {
            Toolkit.getDefaultToolkit();
            if(!SystemTray.isSupported())
            {
               LogService.log("System does not support tray", Level.SEVERE);
               // This return leaves the whole constructor, so on a system without a tray no events
               // are subscribed either.
               return;
            }

            //add the tray menu items
            PopupMenu popup = new PopupMenu();
            Image trayImg = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/resources/icons/logo48.png"));
            trayIcon = new TrayIcon(trayImg, "Eldanex", popup);
            trayIcon.setImageAutoSize(true);

            SystemTray tray = SystemTray.getSystemTray();
            MenuItem bringFront = new MenuItem(RB.getString("notification.tray.bringtofront"));
            popup.add(bringFront);
            bringFront.addActionListener(new AbstractAction()
            {	
				@Override
				public final void actionPerformed(ActionEvent e)
				{
					bringToFront();
				}
            });
            MenuItem quit = new MenuItem(RB.getString("notification.tray.quit"));
            popup.add(quit);
            quit.addActionListener(new AbstractAction()
            {	
            	private TrayNotifier tray;
            	
				@Override
				public final void actionPerformed(ActionEvent e)
				{
					DesktopApp.closeApp(true);
				}
            });
            trayIcon.setPopupMenu(popup);
            trayIcon.addMouseListener(new MouseAdapter()
            {
            	@Override
				public final void mouseClicked(MouseEvent e)
                {
					bringToFront();
                }
            });
            try
            {
               // If adding fails, trayIcon stays set but is not in the tray.
               tray.add(trayIcon);   
            }
            catch(AWTException aw)
            {
            }
         }
         catch(Exception e)
         {
         }
         String osname = System.getProperty("os.name");
         // Subscriptions happen only when os.name contains "ind", while unsubscribe removes the
         // same ten events on any system.
         if(osname.contains("ind"))
         {
        	 //Windows
        	 EventService.subscribe(EVENT.CONNECTIONSTATUSCHANGED, callback);
        	 EventService.subscribe(EVENT.FILERECEIVED, callback);
        	 EventService.subscribe(EVENT.FILESENT, callback);
        	 EventService.subscribe(EVENT.QUOTAFINISHED, callback);
        	 EventService.subscribe(EVENT.MESSAGE, callback);
			 EventService.subscribe(EVENT.PENDINGCONNECTION, callback);
        	 EventService.subscribe(EVENT.PROBLEM, callback);
        	 EventService.subscribe(EVENT.ACCOUNTDEACTIVATED, callback);
        	 EventService.subscribe(EVENT.FORCELOGOUT, callback);
        	 EventService.subscribe(EVENT.NOTIFY, callback);
         }
	}
	
	public final void unsubscribe()
	{
   	 	EventService.unSubscribe(EVENT.CONNECTIONSTATUSCHANGED, callback);
   	 	EventService.unSubscribe(EVENT.FILERECEIVED, callback);
   	 	EventService.unSubscribe(EVENT.FILESENT, callback);
   	 	EventService.unSubscribe(EVENT.QUOTAFINISHED, callback);
   	 	EventService.unSubscribe(EVENT.MESSAGE, callback);
		EventService.unSubscribe(EVENT.PENDINGCONNECTION, callback);
   	 	EventService.unSubscribe(EVENT.PROBLEM, callback);
   	 	EventService.unSubscribe(EVENT.ACCOUNTDEACTIVATED, callback);
   	 	EventService.unSubscribe(EVENT.FORCELOGOUT, callback);
   	 	EventService.unSubscribe(EVENT.NOTIFY, callback);
	}

	/**
	 * Tray listeners run on the AWT event thread, so the stage is changed only inside a runnable
	 * posted to the JavaFX thread.
	 */
	private void bringToFront()
	{
		Platform.runLater(new WindowRaiser(this));
	}
	
	private void focusWindow()
	{
		Platform.runLater(new WindowFocuser(this));
	}

	/**
	 * Leaves stage, trayIcon and callback null.
	 */
	public TrayNotifier()
	{
	}

	/**
	 * Wraps spaceId in an XML element named by ISpace.SPACEID.
	 */
	public static String buildSpaceTag(String spaceId)
	{
    	StringBuilder sb = new StringBuilder();
    	sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
    	return sb.toString();
	}	
	
	public final void showNotification(final String title, final String msg, final int level)
	{
		try
		{
			// The preference defaults to "true" when unset, and LEVEL_1 and LEVEL_3 bypass it; for
			// example, with notifications off, a LEVEL_2 chat message is dropped but a LEVEL_3
			// quota message still shows.
			if (
					(!Boolean.parseBoolean(DesktopApp.getService().getPreferencesService().getPref(IPreferences.DISPLAYNOTFN, "true"))) &&
					(level != SpaceRecord.Level2.LEVEL_1) &&
					(level != SpaceRecord.Level2.LEVEL_3)
				)
			{
				return;
			}
			if (!SystemTray.isSupported())
			{
				return;
			}
			
			// Calls from other threads are re-posted to the JavaFX thread and return at once, so
			// callers never block on display.
			if (!Platform.isFxApplicationThread())
			{
				Platform.runLater(new Runnable()
				{
					@Override
					public final void run()
					{
						displayNotification(title, msg, level);
					}
				});
				return;
			}
			displayNotification(title, msg, level);
		}
		catch(Throwable t)
		{
		}
	}
	
	private void displayNotification(String title, String msg, int level)
	{
		try 
		{
			SpaceRecord sr = new SpaceRecord(title, msg, level);
			TrayIcon.MessageType msgType = TrayIcon.MessageType.INFO;

			// The record's sortOrder minus one indexes EventTypeMap.typeCodes, whose codes 1, 2
			// and 3 select ERROR, INFO and WARNING; e.g. sortOrder 3 reads typeCodes[2] = 3 and
			// gives WARNING, any other code keeps INFO, and an out-of-range index throws into the
			// catch so nothing is shown.
			switch(EventTypeMap.typeCodes[sr.sortOrder - 1])
			{
			case 1:
				msgType = TrayIcon.MessageType.ERROR;
				break;
			case 2:
				msgType = TrayIcon.MessageType.INFO;
				break;
			case 3:
				msgType = TrayIcon.MessageType.WARNING;
				break;
			default:
				break;
			}
			// Title and text come from the SpaceRecord built from the arguments.
			trayIcon.displayMessage(sr.title, sr.description, msgType);
		}
		catch(Throwable t)
		{
		}
	}
	
	
}
