/*
 * Polls for messages on a background thread with adaptive backoff, and reports the device offline
 * when polling keeps failing or stops. run loops while runConsumer is true, calls checkMessage
 * when transfers are allowed, and pauses for the static sleepCurr after each pass. setDelay and
 * resetDelay adjust that pause and the long-poll wait preference; they are static, so every
 * instance shares them along with the static service. close clears the run flag, interrupts the
 * thread and polls exited, which run sets only after publishing the final offline event.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.core.service.IService;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Thread that keeps polling the network for new messages until it is closed.
 */

public class MessageConsumerImpl extends Thread {
	private AtomicBoolean runConsumer = new AtomicBoolean(true);
	Map<String, String> headers = new HashMap<String, String>();
	
	private final int DISCON_SLEEP = 1000*60;
	private final String url;
	private final String queue;
	private boolean disconnected = false;
	AtomicBoolean exited = new AtomicBoolean(false);
	private final String key;
	private int failedcount = 0;
	private int maxfailedcount = 2;
	
	private static IService service;
	
	private final Object waiter = new Object();
	
	public MessageConsumerImpl(IService service, String url, String queue) {
		// The field is static, so each new instance replaces the service used by all instances,
		// including the static delay methods.
		MessageConsumerImpl.service = service;
		this.key = MessageService.getMessageKey(queue);
		this.url = url;
		this.queue = queue;
		headers.put(IMessage.QUEUE, queue);
		headers.put(IUser.FROM, service.getUserService().getSelfID());
		headers.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
	}
	
	private int counter = 0;
	@Override
	public void run() {
		try {
			while(runConsumer.get()){
				Thread.currentThread().setName("B.MC:"+counter);
				counter++;
				
				if(service.getUserService().allowTransfers()){
					try {
						System.currentTimeMillis();
						if(!this.isInterrupted())
							service.getMessageService().checkMessage();
						failedcount = 0; //good connection made
						// Every failure branch sets disconnected, so the first successful check
						// after any failure pings all contacts once.
						if(this.disconnected){
							this.disconnected = false;
							//establish fresh connections
							service.getContactsService().pingAllContacts();
						}
					} catch (ConnectException e) {
						// A refused connection marks the device disconnected, but it neither
						// counts toward failedcount nor changes the delay.
						this.disconnected = true;
						
					} catch (InterruptedException e) {
						this.disconnected = true;
						this.runConsumer.set(false);
						break;
					} catch (Throwable e) {
						// With maxfailedcount 2, the first two failures only back off; the third
						// makes failedcount 3, which publishes the offline event once, and from
						// then on each failure sets the pause to DISCON_SLEEP.
						this.disconnected = true;
						failedcount++;
						if(failedcount > maxfailedcount){
							if(failedcount == maxfailedcount + 1){
								this.disconnected = true;
								Map<String,String> param = new HashMap<String, String>();
								param.put(IUser.USERID, service.getUserService().getSelfID());
								param.put(IUser.DEVICEID, service.getNetworkService().getSelfDeviceID());
								param.put(INetwork.PEERTYPE, service.getContactsService().getDeviceProperty(param.get(IUser.USERID),param.get(IUser.DEVICEID), INetwork.PEERTYPE));	
								param.put(INetwork.ISONLINE, Boolean.FALSE.toString());
								EventService.publish(IEvent.EVENT.CONNECTIONSTATUSCHANGED, param);
							}
						}
						try {
							MessageConsumerImpl.setDelay();
						} catch (Exception e1) {
							// NA
						}
						if(failedcount > maxfailedcount){
							// This writes the shared static field, so the one-minute pause also
							// applies to later passes, successful ones included, until setDelay
							// caps it back at 10 s or resetDelay clears it.
							sleepCurr = DISCON_SLEEP;
						}
					} finally {
						// The finally runs on success, on failure and before the break, so every
						// pass pauses by sleepCurr; an interrupt during this sleep throws out to
						// the outer catch and ends the loop.
						if (sleepCurr > 0) {
							sleep(sleepCurr);
						}
						
						Thread.currentThread().setName("B.MC");
					}
				} else {
					try {
						// With transfers disallowed, the loop only idles a minute per pass and
						// logs, never polling.
						sleep(DISCON_SLEEP);
						LogService.log("!transfers stopped:", Level.SEVERE);
					} catch (Exception e2) {
						// NA
					}
				}				
			}
		} catch (Exception e) {
		}

		// the consumer has stopped, report this device as offline
		try {
			final Map<String,String> param = new HashMap<String, String>();
			param.put(IUser.USERID, service.getUserService().getSelfID());
			param.put(IUser.DEVICEID, service.getNetworkService().getSelfDeviceID());
			param.put(INetwork.PEERTYPE, service.getContactsService().getDeviceProperty(param.get(IUser.USERID),param.get(IUser.DEVICEID), INetwork.PEERTYPE));		
			param.put(INetwork.ISONLINE, Boolean.FALSE.toString());
			EventService.publish(IEvent.EVENT.CONNECTIONSTATUSCHANGED, param);
		} catch (Exception e2) {
			// NA
		}
		// Set last, so close() sees the thread as exited only after the offline event has been
		// published.
		exited.set(true);
	}
	

	static long longPollWaitDefault = 10 * 1000;
	static long longPollWaitMin = 2 * 1000;
	static long longPollWaitIncrement = 500;
	static long longPollWaitCurr = longPollWaitDefault;

	static long sleepCurrDefault = 0;
	static long sleepMax = 10 * 1000;
	static long sleepIncrement = 500;
	
	static long sleepCurr = sleepCurrDefault;
	
	/**
	 * Chooses backoff or reset from the last message text: no-message, ping and pong responses
	 * back off, and any other text resets; a null msg throws inside the try and also backs off.
	 */
	public static void setDelay(String msg) throws Exception {
		
		try {
			if (msg.equalsIgnoreCase(IMessage.MSG_NOMESSAGE) || msg.equalsIgnoreCase(IMessage.MSG_PING) || msg.equalsIgnoreCase(IMessage.MSG_PONG)) {
				setDelay(); 
			} else {
				resetDelay();
			}
		} catch (Exception e) {
			setDelay();
		}
	}
	
	private static void setDelay() throws Exception {
		// Each call cuts the long-poll wait by 500 ms and grows the pause by 500 ms: from the
		// defaults, 10000 goes to 9500 and 0 goes to 500; the wait reaches its 2000 floor after 16
		// calls and the pause reaches its 10000 cap after 20.
		longPollWaitCurr = Math.max(longPollWaitMin, longPollWaitCurr -longPollWaitIncrement);
		service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS, Long.toString(longPollWaitCurr));
		sleepCurr = Math.min(sleepMax, sleepCurr + sleepIncrement);
	}
	
    public static void resetDelay(){
		sleepCurr = sleepCurrDefault;
		longPollWaitCurr = longPollWaitDefault;
		try {
			service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS, Long.toString(longPollWaitCurr));
		} catch (Exception e) {
			// NA
		}
   }
    
    public boolean isRunning(){
    	return this.runConsumer.get();
    }

	public void close() {
		try {
			disconnected = true;
			this.runConsumer.set(false);
			super.interrupt();
		} catch (Exception e2) {
			// NA
		}
		try {
			int i = 0;
			// The count is checked after adding, so waits start at i = 0, 5000, 10000, 15000 and
			// 20000, up to five 5 s waits; nothing in this class notifies waiter, so each wait
			// runs its full length before exited is rechecked.
			do {
				// wait up to 20 seconds for the run loop to exit
				if (exited.get()) break;
				synchronized (waiter) {
					waiter.wait(5*1000);
				}
				i += (5*1000);
			} while (i <= (20*1000));
		} catch (Exception e) {
		}
	}
}
