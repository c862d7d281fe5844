/*
 * Turns events from the application's event service into tray notifications or app shutdowns.
 * TrayNotifier registers one instance as the callback for the events it subscribes to, and
 * handleEvent casts the event id to EVENT and the payload to the type each case expects.
 * Notifications go through the owning TrayNotifier's showNotification, which decides whether and
 * on which thread they appear. Any exception in a case is swallowed by the outer catch, so a bad
 * payload just produces no notification.
 */
package com.eldanex.apps;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.StringUtil;
import com.eldanex.base.util.Xfer;

import java.io.File;
import java.util.Map;

import javafx.application.Platform;

import resources.RB;

final class NotificationEventHandler implements ICallback
{
	private TrayNotifier tray;
	
	NotificationEventHandler(TrayNotifier tray)
	{
		this.tray = tray;
	}

	@Override
	public final void handleEvent(Object _eventId, Object data)
	{
		EVENT eventId = (EVENT)_eventId;
		try
		{
			switch (eventId)
			{
			case CONNECTIONSTATUSCHANGED:
				break;
			case LICENSEREFRESHED:
				break;
			case FILERECEIVED:
				Platform.runLater(new WindowFocuser(tray));
				// Payload must be an Xfer; the sender ID in from is turned into a contact first
				// name for the message text.
				Xfer x5 = Xfer.class.cast(data);
				tray.showNotification(
						RB.getString("notification.tray.filrec1"), 
						x5.filename + " " + RB.getString("notification.tray.filrec2") + " " + 
								DesktopApp.getInstance().getService().getContactsService().getFirstName(x5.from), 
								SpaceRecord.Level2.LEVEL_2);
				break;
			case FILESENT:
				Xfer x = Xfer.class.cast(data);
				
				File thumbnailFolder = null;
				try
				{
					thumbnailFolder = DownloadService.getThumbnailsDir();
				}
				catch(Exception ex)
				{
				}
				String thumbnailsDirPath = "";
				if (thumbnailFolder != null)
				{
					thumbnailsDirPath = thumbnailFolder.getAbsolutePath();
				}
				// Files under the thumbnails folder produce no notification. The isEmpty check is
				// needed because startsWith("") is always true, so without it a failed or null
				// folder lookup would suppress every notification; with it, such a lookup means
				// every sent file is reported.
				if (thumbnailsDirPath.isEmpty() || !x.file.getAbsolutePath().startsWith(thumbnailsDirPath))
				{
					
					// When sender and recipient match ignoring case, the recipient is named by
					// x.contactIP instead of a contact first name.
					if (x.from.equalsIgnoreCase(x.to))
					{
						tray.showNotification(RB.getString("notification.tray.filesent1"), x.filename + " " + 
								RB.getString("notification.tray.filesent2") + " " + x.contactIP, 
								SpaceRecord.Level2.LEVEL_2);
						return;
					}
					
					tray.showNotification(RB.getString("notification.tray.filesent1"), x.filename + " " + 
																RB.getString("notification.tray.filesent2") + " " + 
																DesktopApp.getInstance().getService().getContactsService().getFirstName(x.to), 
																SpaceRecord.Level2.LEVEL_2);
				}
				break;
			case QUOTAFINISHED:
				tray.showNotification(RB.getString("notification.tray.limitreach1"), 
						DesktopApp.getInstance().getService().getLicenseService().getLicenseOverMessage(), 
						SpaceRecord.Level2.LEVEL_3);
				break;

			case MESSAGE:
				//only notify if message text is non-empty & message flow is 0

				@SuppressWarnings("unchecked")
				Map<String, String> mc1 = Map.class.cast(data);
				// Byte.toString((byte) 0) is "0", so only a FLOW value of "0" passes; a missing
				// DESCRIPTION or FLOW key gives null here and the resulting exception is caught by
				// the outer catch.
				if ((!mc1.get(IMessage.DESCRIPTION).isEmpty()) && (mc1.get(IMessage.FLOW).equalsIgnoreCase(Byte.toString((byte) 0))))
				{
					Platform.runLater(new WindowFocuser(tray));
					tray.showNotification(
						RB.getString("notification.tray.chat1"),
						DesktopApp.getInstance().getService().getContactsService().getFirstName(mc1.get(IUser.USERID))
						+ " " + RB.getString("notification.tray.chat2") + " "
						+ new StringUtil().shorten(mc1.get(IMessage.DESCRIPTION), 100), SpaceRecord.Level2.LEVEL_2);
				}
				break;

			case PENDINGCONNECTION:
				try
				{
					@SuppressWarnings("unchecked")
					Map<String, String> mc = Map.class.cast(data);
					// The raw user ID is shown, not a looked-up first name.
					tray.showNotification(RB.getString("notification.tray.pending1"), mc.get(IUser.USERID), SpaceRecord.Level2.LEVEL_2);
				}
				catch (Exception m)
				{
					
				}
				break;
			case WEBDROPDISABLED:
				// LEVEL_1 notifications still show when the user has turned notifications off; a
				// null payload shows nothing.
				if (data != null)
				{
					tray.showNotification(RB.getString("notification.tray.webdropdisable"), data.toString(), SpaceRecord.Level2.LEVEL_1);
				}
				break;
			case PROBLEM:
				if (data != null)
				{
					tray.showNotification(RB.getString("notification.tray.problem"), data.toString(), SpaceRecord.Level2.LEVEL_1);
				}
				break;
			case ACCOUNTDEACTIVATED:
				// The error is shown before the app closes.
				DesktopApp.showError(RB.getString("notification.tray.accountdeactivate"));
				DesktopApp.closeApp(false);
				break;
			case FORCELOGOUT:
				DesktopApp.closeApp(false);
		    	break;
        	case NOTIFY:
        		try
				{
					@SuppressWarnings("unchecked")
					Map<String, String> ns = Map.class.cast(data);
					String desc = ns.get(ISpace.DESCRIPTION).toString();
					try
					{
						StringUtil util = new StringUtil();
						// HTML is stripped before shortening to 100 characters; if either step
						// throws, desc keeps the unprocessed text.
						desc = util.shorten(util.stripHTML(desc), 100);
					}
					catch(Exception ex)
					{
					}
					if (desc == null)
					{
						desc = "";
					}
					tray.showNotification(ns.get(ISpace.SUBJECT).toString(), desc, SpaceRecord.Level2.LEVEL_2);
				}
				catch (Exception ex)
				{
				}
		    	break;
					
			default:
				break;
			}
		}
		catch (Exception ex)
		{
		}
	}
	
}
