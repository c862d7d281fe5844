/*
 * Receives the share message topics it registers for and hands each one to the matching request
 * handler. Before dispatch it checks that the sender may use the space named in the message.
 * getInstance creates the single instance, whose constructor registers the handlers, creates the
 * audit log service and starts the folder watcher. It also schedules a daily usage report and a
 * file event email every emailNotificationInterval minutes. close clears the registrations and
 * stops the watcher. Message handling and the scheduled jobs share the share service, the core
 * service and the watcher.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;
import com.eldanex.drive.common.audit.ShareAuditLogService;
import com.eldanex.drive.common.permission.IPermissionsService;
import com.eldanex.drive.common.service.FolderWatcherService;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ShareProtocol implements IProtocol {

	/**
	 * Supplies the core, database, permissions, usage and notification services; it is set once in
	 * the constructor.
	 */
	private IShareService shareService;
	/**
	 * Core service taken from shareService and used for messaging, spaces, users and contacts.
	 */
	private IService service;
	/**
	 * Created in init from the share service's database. It stays null if that creation throws,
	 * and is passed as it stands to auditHandler and to the folder, file, audit and message
	 * handlers.
	 */
	IShareAuditLogService auditLogService;
	@SuppressWarnings("unused")
	IPermissionsService permissionsService;
	/**
	 * Set by startRealTimeSync. notificationWork reads its file events, and close shuts it down.
	 */
	FolderWatcherService watcherService;
	/**
	 * Built in the constructor with the core service, the share service and the audit log service
	 * that init created.
	 */
	ShareSpaceFileAuditHandler auditHandler;
	/**
	 * Period in minutes of the notification email job. As a field initializer it already holds 5
	 * when the constructor body schedules the job.
	 */
	int emailNotificationInterval = 5;


	/**
	 * this class implements core_drive_share functionality protcol
	 */
	private static ShareProtocol instance;

	/**
	 * Creates the instance on the first call only; later calls return that instance and ignore
	 * their argument. Being synchronized keeps two threads from building two instances, each of
	 * which would register handlers and schedule jobs.
	 */
	public synchronized static final ShareProtocol getInstance(IShareService service) {
		if (null == instance) {
			instance = new ShareProtocol(service);
		}
		return instance;
	}

	/**
	 * True once getInstance has built the instance.
	 */
	public static boolean isInited() {
		return instance != null;
	}

	/**
	 * The order matters. init must run before auditHandler is built, because init creates the
	 * auditLogService that the handler receives. startRealTimeSync must run before the
	 * notification job, because that job reads watcherService.
	 */
	private ShareProtocol(IShareService shareService) {
		this.shareService = shareService;
		this.service = shareService.getCoreService();

		init();
		// If init could not create the audit log service, this handler receives null.
		auditHandler = new ShareSpaceFileAuditHandler(service,shareService,auditLogService);
		startRealTimeSync(shareService);
		
		try {
			// The current time is passed to the scheduler together with a 24 hour period for the
			// usage report job.
			Calendar c = Calendar.getInstance();
			
			Runnable driveUsageReportingRunnable = new Runnable() {
				public void run() {
	                Thread.currentThread().setName("B.DRIVE.USAGE");
					// Usage figures are stored first and then submitted in the same run, so each
					// submission carries the counts just computed.
					setUsageReport();
					shareService.getUsageService().submit();
				}
			};
			SchedulerService.getInstance().scheduleWork("SHARE_USAGE_REPORTING_WORK", driveUsageReportingRunnable, c,
				24, TimeUnit.HOURS);
			// This runs inside the same try, so if scheduling the usage job throws, the
			// notification job is not scheduled either. Both failures are silent.
			scheduleNotificationWork();
		} catch (Exception e1) {
		}
	}

	@Override
	public void init() {
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SPACES_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_FOLDERS_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_FILES_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_CREATEFOLDER, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETEFOLDER, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETEFILE, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SEARCH_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_AUDIT_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_AUDIT_ADDFILE_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_MEMBERS_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_ADD_MEMBER_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_REMOVE_MEMBER_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_OPTIONS_UPDATE_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SYNC_FILES_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_ADD_DRIVE_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETE_DRIVE_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MOVE_FILES_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGES_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_ADD_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_FILES_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_DELETE_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_DISK_FILES_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_OPTIONS_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_ADD_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSION_GET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_PREFERENCE_SET_REQUEST, this);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_PREFERENCES_GET_REQUEST, this);
		
		
		try {
			IDatabaseService dbService = shareService.getDatabaseService();
			auditLogService = new ShareAuditLogService(dbService);
		} catch (Exception e) {
		}
	}

	@Override
	public void close() {
		stopRealTimeSync();
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SPACES_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_FOLDERS_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_FILES_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_CREATEFOLDER, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETEFOLDER, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETEFILE, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SEARCH_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_AUDIT_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_AUDIT_ADDFILE_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_MEMBERS_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_ADD_MEMBER_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_REMOVE_MEMBER_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SPACE_OPTIONS_UPDATE_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_SYNC_FILES_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_ADD_DRIVE_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DELETE_DRIVE_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MOVE_FILES_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_ADD_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGES_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_FILES_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_DELETE_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_MESSAGE_DISK_FILES_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_OPTIONS_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_ADD_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_DRIVE_PERMISSION_GET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_PREFERENCE_SET_REQUEST, null);
		shareService.getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_SHARE_PREFERENCES_GET_REQUEST, null);
	}

	@Override
	public void handleMessage(String fromUserid, String fromDeviceId, String topic, XMLObject mesg) {
		if(allowUser(fromUserid, mesg)) {
		if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_SPACES_REQUEST)) {
			MSG_SHARE_SPACES_GET.processRequest(fromUserid, fromDeviceId, mesg, shareService, service);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_FOLDERS_REQUEST)) {
			MSG_SHARE_FOLDERS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_FILES_REQUEST)) {
			MSG_SHARE_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_CREATEFOLDER)) {
			MSG_SHARE_NEW_FOLDER_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DELETEFILE)) {
			MSG_SHARE_FILE_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DELETEFOLDER)) {
			MSG_SHARE_FOLDER_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService, auditLogService);
		} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_SEARCH_REQUEST)) {
			MSG_SHARE_FILE_SEARCH_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		}
		else
		// audits
			if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_AUDIT_REQUEST)) {
				MSG_SHARE_AUDITS_GET.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_AUDIT_ADDFILE_REQUEST)) {
				MSG_SHARE_AUDIT_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
			}
			else
			// members
			if (topic.equalsIgnoreCase(IMessage.MSG_SPACE_MEMBERS_REQUEST)) {
				MSG_SHARE_MEMBERS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SPACE_ADD_MEMBER_REQUEST)) {
				MSG_SHARE_MEMBER_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SPACE_REMOVE_MEMBER_REQUEST)) {
				MSG_SHARE_MEMBER_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else
			// options and drives
			if (topic.equalsIgnoreCase(IMessage.MSG_SPACE_OPTIONS_UPDATE_REQUEST)) {
				MSG_SHARE_OPTION_ADD.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DRIVE_OPTIONS_GET_REQUEST)) {
				MSG_SHARE_DRIVE_OPTIONS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_SYNC_FILES_REQUEST)) {
				MSG_SHARE_SYNC.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_ADD_DRIVE_REQUEST)) {
				MSG_SHARE_DRIVE_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DELETE_DRIVE_REQUEST)) {
				// Drive deletion is handled in this class by handleSHARE_DELETE_DRIVE_REQUEST,
				// which adds its own owner or permission check on top of allowUser.
				handleSHARE_DELETE_DRIVE_REQUEST(fromUserid, fromDeviceId, mesg);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MOVE_FILES_REQUEST)) {
				MSG_SHARE_FILE_MOVE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else
			// messaging
			if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MESSAGE_ADD_REQUEST)) {
				MSG_SHARE_MESSAGE_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService,
						auditLogService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MESSAGES_GET_REQUEST)) {
				MSG_SHARE_MESSAGES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MESSAGE_FILES_GET_REQUEST)) {
				MSG_SHARE_MESSAGE_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MESSAGE_DELETE_REQUEST)) {
				MSG_SHARE_MESSAGE_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_MESSAGE_DISK_FILES_GET_REQUEST)) {
				MSG_SHARE_MESSAGE_DISK_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REQUEST)) {
				MSG_SHARE_DRIVE_PERMISSIONS_GET.processRequest(fromUserid, fromDeviceId, mesg, service,
						shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_ADD_REQUEST)) {
				MSG_SHARE_DRIVE_PERMISSIONS_ADD.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST)) {
				MSG_SHARE_DRIVE_PERMISSIONS_SET.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_DRIVE_PERMISSION_GET_REQUEST)) {
				MSG_SHARE_DRIVE_PERMISSION_GET.processRequest(fromUserid, fromDeviceId, mesg, service,
						shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_PREFERENCE_SET_REQUEST)) {
				MSG_SHARE_PREFERENCE_SET.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase(IMessage.MSG_SHARE_PREFERENCES_GET_REQUEST)) {
				MSG_SHARE_PREFERENCES_GET.processRequest(fromUserid, fromDeviceId, mesg, service,shareService);
			}
		}
	}

	/**
	 * Variant that takes the user id from the message's USERID tag instead of the sender id.
	 */
	private boolean allowUser(XMLObject mesg) {
		return allowUser(mesg.getNodeText("/content/" + IUser.USERID), mesg);
	}

	/**
	 * Decides access from space options, using the parent space's options when the message names
	 * one. When SHARE_OPTION_ALLOW_GUEST is "true" in any case, every user is allowed. When it is
	 * missing or holds other text, or the options lookup yields null, only users the contacts
	 * service reports as connected are allowed.
	 */
	private boolean allowUser(String userid, XMLObject mesg) {
		boolean allowed = true;
		// Starts empty so that a failed lookup of PARENTSPACEID counts as no parent space.
		String parentspaceid ="";
		try {
			parentspaceid = mesg.getNodeText("/content/" + ISpace.PARENTSPACEID);
		} catch (Exception e) {
		}
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		Map<String, String> options = service.getSpaceService().getSpaceOptions(spaceid);
		// Example: a message with SPACEID s1 and PARENTSPACEID p1 is judged by p1's options. An
		// empty or missing parent id keeps s1's options.
		if(parentspaceid != null && !parentspaceid.isEmpty())
			options = service.getSpaceService().getSpaceOptions(parentspaceid);
		boolean allowguest = false;
		try {
			// Boolean.parseBoolean returns false for null, and a null options map throws here and
			// is caught. Both cases therefore fall through to the contact check.
			allowguest = Boolean.parseBoolean(options.get("SHARE_OPTION_ALLOW_GUEST"));
		} catch (Exception e) {
		}
		if(!allowguest) {
			allowed = service.getContactsService().isContactConnected(userid);
		}
		return allowed;
	}

	/**
	 * No reply is sent for this topic. The share is deleted only when the checks pass, and any
	 * exception is swallowed.
	 */
	private void handleSHARE_DELETE_DRIVE_REQUEST(String fromUserid, String fromDeviceId, XMLObject mesg) {
		mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		try {
			// the owner (this user) or a member whose role in the share allows DELETE_DRIVE
			if (fromUserid == null || !fromUserid.equalsIgnoreCase(service.getUserService().getSelfID())
					&& !"1".equals(shareService.getPermissionsService().getUsersPermissions(fromUserid, spaceid, null).get("DELETE_DRIVE")))
				return;
			// Reached only with a non-null sender that either matches getSelfID ignoring case or
			// has DELETE_DRIVE set to "1". Because && binds tighter than ||, a null sender returns
			// before either comparison runs.
			shareService.deleteShare(spaceid);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A failure to start the watcher is logged as severe and leaves watcherService null; the
	 * constructor carries on.
	 */
	private void startRealTimeSync(IShareService shareService) {
		try {
			watcherService = FolderWatcherService.getInstance(shareService);
		}
		catch(Exception exp) {
			LogService.log("expn. real time sync intialization failure, msg:"+exp.getMessage(),Level.SEVERE);
		}
	}
	
	/**
	 * Any exception while closing is logged rather than thrown, so close still goes on to clear
	 * the handlers.
	 */
	private void stopRealTimeSync() {
		try {
			watcherService.close();
			LogService.log("real time sync stopped",Level.WARNING);
		}
		catch(Exception exp) {
			LogService.log("expn. stopping realtime sync failed, msg:"+exp.getMessage(),Level.SEVERE);
		}
	}
	
	/**
	 * Computes the figures for the daily usage job from the shares of the local user.
	 * DRIVE_CREATED_COUNT is written only when there is at least one share. DRIVE_FILES_USE_COUNT
	 * is always written, as 0.0 when there are no shares.
	 */
	private void setUsageReport() {
		try {
			List<Map<String,String>> shares = shareService.getShares(service.getUserService().getSelfID());
			if(shares.size() > 0)
				shareService.getUsageService().setUsage(IShare.USAGE.DRIVE_CREATED_COUNT.name(), shares.size());
			Double totalFileCount = new Double(0);
			// Each share's FILESCOUNT option is parsed as a number and added to the total. A share
			// whose count is missing or not a number is skipped. Example: counts "10", "abc" and
			// "5" give 15.0.
			for (Map<String,String> share : shares) {
				try {
					Double shareFileCount = Double.parseDouble(service.getSpaceService().getSpaceOptions(share.get(ISpace.SPACEID)).get(com.eldanex.base.service.IFile.FILESCOUNT));
					totalFileCount =  Double.sum(totalFileCount, shareFileCount);
				} catch (Exception e) {}
			}
			shareService.getUsageService().setUsage(IShare.USAGE.DRIVE_FILES_USE_COUNT.name(), totalFileCount);
		} catch (Exception e1) {
		}
	}
	
	private void scheduleNotificationWork() {
		try {
			// No start time is given, and the period is emailNotificationInterval minutes. A
			// scheduling failure is ignored.
			SchedulerService.getInstance().scheduleWork("NOTIFICATION_SERVICE_WORK", notificationWork, null,
					emailNotificationInterval, TimeUnit.MINUTES);
		} catch (Exception e1) {

		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this job exists by the time
	 * scheduleNotificationWork schedules it.
	 */
	private final Runnable notificationWork = new Runnable() {

		@Override
		public void run() {
			// Hands the file events the watcher has collected to the notification service to be
			// sent by email.
			shareService.getNotificationService().sendFileEventEmail(watcherService.getFileEvents());
		}

	};

}
