/*
 * Restores the tray's main window from minimized, shows and focuses it, and brings it in front;
 * toggling always-on-top on then off lifts it above other windows without leaving it pinned there.
 */
package com.eldanex.apps;

final class WindowRaiser implements Runnable 
{
	private TrayNotifier tray;
	
	WindowRaiser(TrayNotifier tray)
	{
		this.tray = tray;
	}
	
	@Override
	public final void run()
	{
		tray.stage.setIconified(false);
		tray.stage.show();
		tray.stage.requestFocus();
		tray.stage.toFront();
		tray.stage.setAlwaysOnTop(true);
		tray.stage.setAlwaysOnTop(false);
	}
}
