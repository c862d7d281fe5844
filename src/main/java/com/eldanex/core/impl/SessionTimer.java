/*
 * Runs a time-limited session. A constructor starts a service and schedules stopWork on
 * SchedulerService under the name LoginFetchLogout, to fire after the timeout. When it fires, exit
 * logs the service out, wakes a blocked constructor, reports the elapsed time to the callback and
 * clears the running flag. The first constructor builds a lite service from stored credentials,
 * allows only one such session at a time and can block until exit. The second constructor uses an
 * existing EldanexService, logs in, pings all contacts and waits at most for the timeout.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionTimer {
	private long 		startTime 			= System.currentTimeMillis();
	private String 		scheduleServiceName = "LoginFetchLogout";
	IPlatformService 	platformService;
	IService 			service;
	ICallback			callback;

	/**
	 * Static, so every instance shares it: while one session runs, the first constructor returns
	 * at once and starts nothing.
	 */
	private final static AtomicBoolean isRunning = new AtomicBoolean(false);
	private Object waiter = new Object();
	private boolean isBlocking = false;
	private boolean done = false;
	/**
	 * login : login to eldanex,
	 * check for contact requests and messages,
	 * send messages.
	 * logout : logout from eldanex
	 * @throws Exception 
	 */
	public SessionTimer(IPersistenceService persistenceService, IPlatformService platformService, int timeoutInSeconds, ICallback callback, boolean isBlocking) throws Exception {
		if(timeoutInSeconds < 5)
			throw new Exception("Need at least 5 seconds");

		if(!isRunning.compareAndSet(false, true))
			return;
		
		boolean scheduled = false;
		try {
			isRunning.set(true);
			this.isBlocking = isBlocking;
			LogService.setLogger(DownloadService.getSystemDirectory(), "eldanex", IEldanex.defaultLevel);
			this.callback = callback;

			//schedule stopwork
			SchedulerService.getInstance().scheduleWorkAfterDelay(scheduleServiceName, stopWork, timeoutInSeconds, TimeUnit.SECONDS);

			//do work
			scheduled = true;
			EldanexProperties.loadFromArgs(new String[0]);

			service = new EldanexServiceLite(EldanexProperties.getProperty(IUser.USERID), EldanexProperties.getProperty(IUser.PASSWORD), persistenceService, platformService);
			service.getPreferencesService().setPref(IPreferences.LONGPOLL, Boolean.FALSE.toString());
			try	{service.getUserService().init();}	catch (Exception ignore) {}
			
		}catch(Throwable e){
			// scheduled becomes true only after the timer is set. A failure before that releases
			// the flag here, because no exit will run; after that point, the scheduled exit
			// releases it.
			if(!scheduled) {
				isRunning.set(false);
				return;
			}
		}

		if(isBlocking)
			try {
				synchronized(waiter) {
					// Waits in a loop on done, so only the notify that exit sends after setting
					// done ends the wait, not a spurious wakeup.
					while(!done)
						waiter.wait();
				}
			} catch (Exception e) {}

	}
	
	/**
	 * login : login to eldanex,
	 * check for contact requests and messages,
	 * send messages.
	 * logout : logout from eldanex
	 */
	public SessionTimer(EldanexService service, int timeoutInSeconds, boolean isBlocking) throws Exception {
		this.isBlocking = isBlocking;
		service.setProfilePhone();
		
		//schedule stopwork
		SchedulerService.getInstance().scheduleWorkAfterDelay(scheduleServiceName, stopWork, timeoutInSeconds, TimeUnit.SECONDS);

		//do work
		service.login();
		this.service = service.service;

		this.service.getContactsService().pingAllContacts();

		if(isBlocking)
			try {
				synchronized(waiter) {
					// This wait ends at exit's notify or after timeoutInSeconds, whichever comes
					// first; done is not checked here.
					waiter.wait(timeoutInSeconds * 1000);
				}
			} catch (Exception e) {}

	}
	
	private void exit() {
		try {
			service.logout();
			
		} catch (Exception e) {return;}
		finally{
			// The return in the catch does not skip this block, so waiters are woken, the callback
			// runs and the flag is cleared even when logout fails. The callback gets the
			// milliseconds since construction, about 30000 for a 30-second timeout.
			if(isBlocking)
				synchronized(waiter) {
					done = true;
					waiter.notify();
				}
			if(callback != null)
				callback.handleEvent(IEvent.EVENT.DONE, System.currentTimeMillis() - startTime);

			isRunning.set(false);
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so stopWork already exists when the
	 * constructors schedule it.
	 */
	Runnable stopWork = new Runnable() {
		@Override public void run() {
			exit();
		}
	};

	SessionTimer() {}

}
