/*
 * Requests focus for the tray's main window stage when run.
 */
package com.eldanex.apps;

final class WindowFocuser implements Runnable 
{
	private TrayNotifier tray;
	
	WindowFocuser(TrayNotifier tray)
	{
		this.tray = tray;
	}
	
	@Override
	public final void run()
	{
		tray.stage.requestFocus();
	}
}
