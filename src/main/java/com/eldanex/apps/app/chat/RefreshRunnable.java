/*
 * Posted to the FX thread by SystemEventCallback after a file transfer ends, and re-checks the
 * delivery ticks of the open chat.
 */
package com.eldanex.apps.app.chat;

final class RefreshRunnable implements Runnable {

	private SystemEventCallback owner;

	RefreshRunnable(SystemEventCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.controller.refreshDeliveryStatus();
	}
}
