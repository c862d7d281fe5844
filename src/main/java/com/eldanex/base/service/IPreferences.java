/*
 * Names the keys of user preferences, and gives defaults for many of them. Most keys are the
 * name() of a SettingKey constant, and a key is often paired with a _DEFAULT constant. The
 * LONGPOLL keys are taken from IMessage instead, so they share the text used there. Several
 * numeric values line up with INetwork, such as the 262144-byte buffer default.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.SettingsStore;

/**
 * User preferences store constants.
 *
 */
public interface IPreferences extends SettingsStore{
	/**
	 * Each key's text equals its SettingKey constant's name, for example NAME is "NAME".
	 */
	static final String NAME  								 =  SettingKey.NAME.name();
	static final String VALUE 								 =  SettingKey.VALUE.name();
	static final String DOWNLOADPATH 						 =  SettingKey.DOWNLOADPATH.name();
	static final String SYSTEMPATH 						 = SettingKey.SYSTEMPATH.name();
	static final String INSTALLDIR 						 = SettingKey.INSTALLDIR.name();
	static final String INSTALLTYPE						 = SettingKey.INSTALLTYPE.name();
	static final String RECEIVEPOLICY 		 				 =  SettingKey.RECEIVEPOLICY.name();
	static final String AUTOLOGIN 							 =  SettingKey.AUTOLOGIN.name();
	static final String REMEMBER 							 =  SettingKey.REMEMBER.name();
	static final String LOGNWERROR								 =  SettingKey.LOGNWERROR.name();
	static final String WEBPICKUPCUSTOMURL						 =  SettingKey.WEBPICKUPCUSTOMURL.name();
	static final String WEBDROPCUSTOMURL							 =  SettingKey.WEBDROPCUSTOMURL.name();
	  
	static final String SENDDEVICEOFFLINEEMAIL 	   			 = SettingKey.SENDDEVICEOFFLINEEMAIL.name();
	static final String SENDDEVICEONLINEEMAIL 	   			 = SettingKey.SENDDEVICEONLINEEMAIL.name();
	static final String DO_AUTO_UPDATES 	   			 = SettingKey.DO_AUTO_UPDATES.name();
	static final String DEVICEHIDDEN 	   			 = SettingKey.DEVICEHIDDEN.name();
	static final String PREFERENCES 	   				 = SettingKey.PREFERENCES.name();
	static final String OPTION 	   							 = SettingKey.OPTION.name();
	static final String SENDCHATMESGONCOMPLN  	   			 = SettingKey.SENDCHATMESGONCOMPLN.name();
	static final String SENDMESSAGEFULLYSENTEMAIL  	   			 = SettingKey.SENDMESSAGEFULLYSENTEMAIL.name();
	static final String HASTHUMBNAIL  	   			 			 = SettingKey.HASTHUMBNAIL.name();
	static final String AUTOCONFIGFW  	   			 = SettingKey.AUTOCONFIGFW.name(); 
	static final String DISPLAYNOTFN  	   			 = SettingKey.DISPLAYNOTFN.name();
	static final String DISPLAYNOFILESWARN  	   		 = SettingKey.DISPLAYNOFILESWARN.name();
	static final String AUTOSHOWTRANSFERS  	   			 = SettingKey.AUTOSHOWTRANSFERS.name();
	static final String DISPLAYAUTOTIPS  	   			 = SettingKey.DISPLAYAUTOTIPS.name();
	static final String STARTSERVER  	   				 = SettingKey.STARTSERVER.name();
	/**
	 * Each START... switch below has a boolean default beside it, and all the ones given here are
	 * true except STARTSERVERBG.
	 */
	static final boolean STARTSERVER_DEFAULT				 = true;
	static final String STARTSERVERBG  	   				 = SettingKey.STARTSERVERBG.name();
	static final boolean STARTSERVERBG_DEFAULT				 = false;
	static final String UPNFCONFIG  	   				 = SettingKey.UPNFCONFIG.name();
	static final String STARTPUSHPULLWORK 				 = SettingKey.STARTPUSHPULLWORK.name();
	static final boolean STARTPUSHPULLWORK_DEFAULT		 	 = true;
	static final String HTTPKEEPALIVE 				 = SettingKey.HTTPKEEPALIVE.name();
	static final boolean HTTPKEEPALIVE_DEFAULT		 	 = false;
	static final String PUSHPULLSCHEDULEMINS 				 = SettingKey.PUSHPULLSCHEDULEMINS.name();
	/**
	 * Schedule intervals are in minutes: 2 for push/pull and 5 for ping.
	 */
	static final int PUSHPULLSCHEDULEMINS_DEFAULT		 	 = 2;
	static final String PINGSCHEDULEMINS 				 = SettingKey.PINGSCHEDULEMINS.name();
	static final int PINGSCHEDULEMINS_DEFAULT		 	 = 5;

	/**
	 * Relogin intervals in minutes with no preference key: 10 in general and 5 for a PC client.
	 */
	static final int BG_RELOGIN_MIN = 10;

	static final int BG_RELOGIN_PCCLIENT_MIN = 5;
	
	static final String STARTCONVSYNCWORK 				 = SettingKey.STARTCONVSYNCWORK.name();
	static final int CONVSYNCSCHEDULEMINS_DEFAULT		 	 = 2;
	static final String CONVSYNCSCHEDULEMINS 				 = SettingKey.CONVSYNCSCHEDULEMINS.name();
	static final String STARTSYNCWORK 				 = SettingKey.STARTSYNCWORK.name();
	static final boolean STARTSYNCWORK_DEFAULT		 	 = true;
	static final String SYNCSCHEDULEMINS 				 = SettingKey.SYNCSCHEDULEMINS.name();
	static final int SYNCSCHEDULEMINS_DEFAULT		 	 = 2;
	static final String STARTREPORTWORK 				 = SettingKey.STARTREPORTWORK.name();
	static final boolean STARTREPORTWORK_DEFAULT		 	 = true;
	static final String STARTSENDRULESWORK 				 = SettingKey.STARTSENDRULESWORK.name();
	static final boolean STARTSENDRULESWORK_DEFAULT		 	 = true;
	static final String STARTPINGWORK 				 = SettingKey.STARTPINGWORK.name();
	static final boolean STARTPINGWORK_DEFAULT		 	 = true;
	static final String STARTLOGINWORK 				 = SettingKey.STARTLOGINWORK.name();
	static final boolean STARTLOGINWORK_DEFAULT		 	 = true;
	static final String INACTIVESINCEHOURS 				 = SettingKey.INACTIVESINCEHOURS.name();
	/**
	 * The default is a negative hour count, -72.
	 */
	static final int INACTIVESINCEHOURS_DEFAULT			 = -72;
	static final String MQALGO 				 = SettingKey.MQALGO.name();
	/**
	 * The two values MQALGO can hold: 0 for scheduler and 1 for poller.
	 */
	static final int MQALGO_SCHEDULER   			 = 0;
	static final int MQALGO_POLLER      			 = 1;
	static final String MQWORKPOLLMILLISEC 				 = SettingKey.MQWORKPOLLMILLISEC.name();
	/**
	 * 10000 ms, or 10 seconds, between polls.
	 */
	static final int MQWORKPOLLMILLISEC_DEFAULT			 = 10000;
	static final String MAXDBCONNECTIONS 				 = SettingKey.MAXDBCONNECTIONS.name();
	static final int MAXDBCONNECTIONS_DEFAULT			 = 10;

	/**
	 * The key text is borrowed from IMessage. That way the preference and the message field use
	 * the same string.
	 */
	static final String LONGPOLL						 = IMessage.LONGPOLL;
	static final String LONGPOLL_WAIT_MS						 = IMessage.LONGPOLLVAL;
	static final String LONGPOLL_SLEEP_MS						 = SettingKey.LONGPOLL_SLEEP_MS.name();
	static final boolean LONGPOLL_DEFAULT						 = true;	
	/**
	 * Wait defaults in milliseconds: 10000 for the general and mobile cases. The PC client waits
	 * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
	 */
	static final long LONGPOLL_WAIT_MS_DEFAULT					 = 10000;
	static final long LONGPOLL_WAIT_MS_MOBILE_DEFAULT					 = 10000;
	static final long LONGPOLL_WAIT_MS_PC_CLIENT_DEFAULT					 = 10*60*1000;
	/**
	 * The thumbnail size applies to both width and height; past 300 × 1024 = 307200 bytes, no
	 * thumbnail is fetched.
	 */
	static final int THUMBNAIL_SIZE_DEFAULT				 = 100; //width, height of the thumbnail to be fetched
	static final long THUMBNAIL_MAXBYTES				 = 300*1024;//If size is more than this, thumbnail is not fetched
	static final boolean STARTCONVSYNCWORK_DEFAULT		 	 = true;
	static final String DEVICEPROFILE 				 = SettingKey.DEVICEPROFILE.name();
	/**
	 * The desktop profiles take the small values 0 to 2, and the server profiles use 101 and 102.
	 */
	static final byte DEVICEPROFILE_MOBILE				= 0;
	static final byte DEVICEPROFILE_DESKTOP				= 1;
	static final byte DEVICEPROFILE_DESKTOP_PORTABLE	= 2;
	static final byte DEVICEPROFILE_PCSERVER = 101;	
	static final byte DEVICEPROFILE_MANAGEDSERVER = 102;	
	static final String AUTOACCEPTCONNECTIONREQUESTS = SettingKey.AUTOACCEPTCONNECTIONREQUESTS.name();
	static final boolean AUTOACCEPTCONNECTIONREQUESTS_DEFAULT = true;
	static final String LOCALE_LANG = SettingKey.LOCALE_LANG.name();
	

	static final String BUFFER						= SettingKey.BUFFER.name();
	/**
	 * 262144 = 256 × 1024, the same as INetwork.BUFFER_256K. The server default is defined as this
	 * same value.
	 */
	static final int	BUFFER_DEFAULT			=	262144;
	static final String BUFFER_SERVER						= SettingKey.BUFFER_SERVER.name();
	static final int	BUFFER_SERVER_DEFAULT			=	BUFFER_DEFAULT;
	static final String BUFFER_COUNT				= SettingKey.BUFFER_COUNT.name();
	/**
	 * -1 is the first entry of INetwork.buffersCount.
	 */
	static final int	BUFFER_COUNT_DEFAULT=	-1;
	static final String THROTTLE_SPEED				= SettingKey.THROTTLE_SPEED.name();
	static final String THROTTLE_ENABLED			= SettingKey.THROTTLE_ENABLED.name();
	static final String DATA_OUT_MAXUSAGE_PERMONTH			= SettingKey.DATA_OUT_MAXUSAGE_PERMONTH.name();
	static final String DATA_IN_MAXUSAGE_PERMONTH			= SettingKey.DATA_IN_MAXUSAGE_PERMONTH.name();
	static final String DATA_USAGE_				= SettingKey.DATA_USAGE_.name();
		
	static final String WILL_ACK_RECEIVES				= SettingKey.WILL_ACK_RECEIVES.name();
	/**
	 * Receives are acknowledged by default, and by default a receive is not abandoned when it
	 * fails.
	 */
	static final boolean WILL_ACK_RECEIVES_DEFAULT	= true;
	static final String ABANDON_RECV_ON_FAILS				= SettingKey.ABANDON_RECV_ON_FAILS.name();
	static final boolean ABANDON_RECV_ON_FAILS_DEFAULT	= false;
}
