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

	private IShareService shareService;
	private IService service;
	IShareAuditLogService auditLogService;
	@SuppressWarnings("unused")
	IPermissionsService permissionsService;
	FolderWatcherService watcherService;
	ShareSpaceFileAuditHandler auditHandler;
	int emailNotificationInterval = 5;


	/**
	 * this class implements core_drive_share functionality protcol
	 */
	private static ShareProtocol instance;

	public synchronized static final ShareProtocol getInstance(IShareService service) {
		if (null == instance) {
			instance = new ShareProtocol(service);
		}
		return instance;
	}

	public static boolean isInited() {
		return instance != null;
	}

	private ShareProtocol(IShareService shareService) {
		this.shareService = shareService;
		this.service = shareService.getCoreService();

		init();
		auditHandler = new ShareSpaceFileAuditHandler(service,shareService,auditLogService);
		startRealTimeSync(shareService);
		
		try {
			Calendar c = Calendar.getInstance();
			
			Runnable driveUsageReportingRunnable = new Runnable() {
				public void run() {
	                Thread.currentThread().setName("B.DRIVE.USAGE");
					setUsageReport();
					shareService.getUsageService().submit();
				}
			};
			SchedulerService.getInstance().scheduleWork("SHARE_USAGE_REPORTING_WORK", driveUsageReportingRunnable, c,
				24, TimeUnit.HOURS);
			scheduleNotificationWork();
		} catch (Exception e1) {
		}
	}

	@Override
	public void init() {
		shareService.getCoreService().getMessageService().setProtocolHandler("5001", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5005", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5007", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5009", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5012", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5011", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5013", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5015", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5017", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5019", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5021", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5023", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5025", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5027", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5029", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5031", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5033", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5050", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5040", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5052", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5041", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5054", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5057", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5059", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5061", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5062", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5063", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5065", this);
		shareService.getCoreService().getMessageService().setProtocolHandler("5066", this);
		
		
		try {
			IDatabaseService dbService = shareService.getDatabaseService();
			auditLogService = new ShareAuditLogService(dbService);
		} catch (Exception e) {
		}
	}

	@Override
	public void close() {
		stopRealTimeSync();
		shareService.getCoreService().getMessageService().setProtocolHandler("5001", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5005", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5007", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5009", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5012", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5011", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5013", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5015", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5017", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5019", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5021", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5023", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5025", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5027", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5029", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5031", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5033", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5040", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5050", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5052", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5041", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5054", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5057", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5059", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5061", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5062", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5063", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5065", null);
		shareService.getCoreService().getMessageService().setProtocolHandler("5066", null);
	}

	@Override
	public void handleMessage(String fromUserid, String fromDeviceId, String topic, XMLObject mesg) {
		if(allowUser(fromUserid, mesg)) {
		if (topic.equalsIgnoreCase("5001")) {
			MSG_SHARE_SPACES_GET.processRequest(fromUserid, fromDeviceId, mesg, shareService, service);
		} else if (topic.equalsIgnoreCase("5005")) {
			MSG_SHARE_FOLDERS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		} else if (topic.equalsIgnoreCase("5007")) {
			MSG_SHARE_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		} else if (topic.equalsIgnoreCase("5009")) {
			MSG_SHARE_NEW_FOLDER_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
		} else if (topic.equalsIgnoreCase("5011")) {
			MSG_SHARE_FILE_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
		} else if (topic.equalsIgnoreCase("5012")) {
			MSG_SHARE_FOLDER_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService, auditLogService);
		} else if (topic.equalsIgnoreCase("5013")) {
			MSG_SHARE_FILE_SEARCH_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
		}
		else
		// audits
			if (topic.equalsIgnoreCase("5015")) {
				MSG_SHARE_AUDITS_GET.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
			} else if (topic.equalsIgnoreCase("5017")) {
				MSG_SHARE_AUDIT_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, auditLogService);
			}
			else
			// members
			if (topic.equalsIgnoreCase("5019")) {
				MSG_SHARE_MEMBERS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5021")) {
				MSG_SHARE_MEMBER_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else if (topic.equalsIgnoreCase("5023")) {
				MSG_SHARE_MEMBER_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else
			// options and drives
			if (topic.equalsIgnoreCase("5025")) {
				MSG_SHARE_OPTION_ADD.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5057")) {
				MSG_SHARE_DRIVE_OPTIONS_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5027")) {
				MSG_SHARE_SYNC.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase("5029")) {
				MSG_SHARE_DRIVE_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else if (topic.equalsIgnoreCase("5031")) {
				handleSHARE_DELETE_DRIVE_REQUEST(fromUserid, fromDeviceId, mesg);
			} else if (topic.equalsIgnoreCase("5033")) {
				MSG_SHARE_FILE_MOVE.processRequest(fromUserid, fromDeviceId, mesg, service, shareService);
			} else
			// messaging
			if (topic.equalsIgnoreCase("5040")) {
				MSG_SHARE_MESSAGE_ADD.processRequest(fromUserid, fromDeviceId, mesg, service, shareService,
						auditLogService);
			} else if (topic.equalsIgnoreCase("5050")) {
				MSG_SHARE_MESSAGES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5052")) {
				MSG_SHARE_MESSAGE_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5041")) {
				MSG_SHARE_MESSAGE_DELETE.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5054")) {
				MSG_SHARE_MESSAGE_DISK_FILES_GET.processRequest(fromUserid, fromDeviceId, mesg, service);
			} else if (topic.equalsIgnoreCase("5059")) {
				MSG_SHARE_DRIVE_PERMISSIONS_GET.processRequest(fromUserid, fromDeviceId, mesg, service,
						shareService);
			} else if (topic.equalsIgnoreCase("5061")) {
				MSG_SHARE_DRIVE_PERMISSIONS_ADD.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase("5062")) {
				MSG_SHARE_DRIVE_PERMISSIONS_SET.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase("5063")) {
				MSG_SHARE_DRIVE_PERMISSION_GET.processRequest(fromUserid, fromDeviceId, mesg, service,
						shareService);
			} else if (topic.equalsIgnoreCase("5065")) {
				MSG_SHARE_PREFERENCE_SET.processRequest(fromUserid, fromDeviceId, mesg, shareService);
			} else if (topic.equalsIgnoreCase("5066")) {
				MSG_SHARE_PREFERENCES_GET.processRequest(fromUserid, fromDeviceId, mesg, service,shareService);
			}
		}
	}

	private boolean allowUser(XMLObject mesg) {
		return allowUser(mesg.getNodeText("/content/" + IUser.USERID), mesg);
	}

	private boolean allowUser(String userid, XMLObject mesg) {
		boolean allowed = true;
		String parentspaceid ="";
		try {
			parentspaceid = mesg.getNodeText("/content/" + ISpace.PARENTSPACEID);
		} catch (Exception e) {
		}
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		Map<String, String> options = service.getSpaceService().getSpaceOptions(spaceid);
		if(parentspaceid != null && !parentspaceid.isEmpty())
			options = service.getSpaceService().getSpaceOptions(parentspaceid);
		boolean allowguest = false;
		try {
			allowguest = Boolean.parseBoolean(options.get("SHARE_OPTION_ALLOW_GUEST"));
		} catch (Exception e) {
		}
		if(!allowguest) {
			allowed = service.getContactsService().isContactConnected(userid);
		}
		return allowed;
	}

	private void handleSHARE_DELETE_DRIVE_REQUEST(String fromUserid, String fromDeviceId, XMLObject mesg) {
		mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		try {
			// the owner (this user) or a member whose role in the share allows DELETE_DRIVE
			if (fromUserid == null || !fromUserid.equalsIgnoreCase(service.getUserService().getSelfID())
					&& !"1".equals(shareService.getPermissionsService().getUsersPermissions(fromUserid, spaceid, null).get("DELETE_DRIVE")))
				return;
			shareService.deleteShare(spaceid);
		} catch (Exception e) {
		}
	}
	
	private void startRealTimeSync(IShareService shareService) {
		try {
			watcherService = FolderWatcherService.getInstance(shareService);
		}
		catch(Exception exp) {
			LogService.log("expn. real time sync intialization failure, msg:"+exp.getMessage(),Level.SEVERE);
		}
	}
	
	private void stopRealTimeSync() {
		try {
			watcherService.close();
			LogService.log("real time sync stopped",Level.WARNING);
		}
		catch(Exception exp) {
			LogService.log("expn. stopping realtime sync failed, msg:"+exp.getMessage(),Level.SEVERE);
		}
	}
	
	private void setUsageReport() {
		try {
			List<Map<String,String>> shares = shareService.getShares(service.getUserService().getSelfID());
			if(shares.size() > 0)
				shareService.getUsageService().setUsage(IShare.USAGE.DRIVE_CREATED_COUNT.name(), shares.size());
			Double totalFileCount = new Double(0);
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
			SchedulerService.getInstance().scheduleWork("NOTIFICATION_SERVICE_WORK", notificationWork, null,
					emailNotificationInterval, TimeUnit.MINUTES);
		} catch (Exception e1) {

		}
	}

	private final Runnable notificationWork = new Runnable() {

		@Override
		public void run() {
			shareService.getNotificationService().sendFileEventEmail(watcherService.getFileEvents());
		}

	};

}
