package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.IUserService;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The signed-in user: signs in to the central server (or a private cloud server) with action
 * "l", hands the reply's devices, contacts, licences and preferences to their services, polls
 * messages while signed in and signs out with action "lo".
 */
public class FieldValidator implements IUserService {

	private final IService service;
	private final String userId;
	private final String password;
	/** the private cloud endpoint's server, for the endpoint sign-in */
	private final String serverAddr;
	private final Map<String, String> authProps;
	private String deviceType = IUser.DEVICETYPE_DESKTOP;
	private final AtomicBoolean loggedIn = new AtomicBoolean(false);
	private MessageConsumerImpl consumer;

	public FieldValidator(IService service, String userId, String password) {
		this(service, userId, password, null, null);
	}

	public FieldValidator(IService service, String userId, String password, String serverAddr,
			Map<String, String> authProps) {
		this.service = service;
		this.userId = userId;
		this.password = password;
		this.serverAddr = serverAddr;
		this.authProps = authProps;
	}

	public static void validateLength(String fieldName, String value, int minLen) throws Exception {
		if (value == null || value.trim().length() < minLen)
			throw new Exception(fieldName + " must have at least " + minLen + " characters");
	}

	/**
	 * Signs in, then polls messages until close.
	 */
	@Override
	public void init() throws Exception {
		login();
		synchronized (this) {
			if (consumer == null || !consumer.isRunning()) {
				consumer = new MessageConsumerImpl(service, service.getMessageService().getGetMessageUrl(),
						service.getNetworkService().getSelfQ());
				consumer.setDaemon(true);
				consumer.start();
			}
		}
	}

	/**
	 * Signs in again and tells the contacts' devices where this device is.
	 */
	@Override
	public void login() throws Exception {
		loginBasic();
		service.getContactsService().pingAllContactsBG();
	}

	/**
	 * Action "l": the user, this device's properties and the known contacts; the reply holds
	 * status, isversionmismatch, mydevices, contacts, contactdevices, pendingconnections, licenses
	 * and preferences.
	 */
	@Override
	public void loginBasic() throws Exception {
		StringBuilder req = new StringBuilder();
		req.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		Map<String, String> self = service.getContactsService().getDevice(userId,
				service.getNetworkService().getSelfDeviceID());
		self.remove(INetwork.ISONLINE);
		req.append(XMLUtil.mapToXML(self));
		String accountId = authProps != null ? authProps.get(IUser.ACCOUNTID) : null;
		req.append(XMLUtil.xmlTag(IUser.ACCOUNTID, accountId != null ? accountId : EldanexProperties.getProperty(IUser.ACCOUNTID)));
		req.append(XMLUtil.xmlTag(IUser.CLIENT, deviceType));
		req.append(XMLUtil.xmlTag(IEldanex.BIN_VER, Double.toString(IEldanex.version)));
		req.append(XMLUtil.xmlTag(IEldanex.BIN_REV, Double.toString(IEldanex.rev)));
		req.append(XMLUtil.xmlTag(IEldanex.BIN_BUILD, IEldanex.build));
		Set<String> contacts = new LinkedHashSet<String>();
		for (Map<String, String> d : service.getContactsService().getMyContacts())
			contacts.add(d.get(IUser.USERID));
		req.append(XMLUtil.xmlStartTag("contacts"));
		for (String c : contacts)
			req.append(XMLUtil.xmlTag("contact", c));
		req.append(XMLUtil.xmlEndTag("contacts"));

		String reply;
		try {
			reply = service.getMessageService().postXMLMessage("l", req.toString());
		} catch (Exception e) {
			throw new ErrorException(IErrors.CODE.FAILED_TO_AUTHENTICATE, serverAddr, e);
		}
		XMLObject x = new XMLObject(reply);
		if (!x.getNodeText("/status").equalsIgnoreCase("success")) {
			throw new ErrorException(IErrors.CODE.FAILED_TO_AUTHENTICATE,
					"failed to login: " + x.getNodeText("/details"), null);
		}
		apply(reply, x, true);
		loggedIn.set(true);
	}

	/**
	 * The reply's parts go to the preferences, the contacts service and the licence service;
	 * without a licences part the licences stay as they were, unless this is a sign-in.
	 */
	private void apply(String reply, XMLObject x, boolean isLogin) throws Exception {
		for (Map.Entry<String, String> p : x.getProperties("/preferences").entrySet()) {
			service.getPreferencesService().setPref(p.getKey(), p.getValue().trim());
			// an endpoint is known to its private-cloud server by the device id the server gives it
			if (p.getKey().equals(IUser.DEVICEID) && service.getPrivateCloudService().isEndpoint())
				NetworkService.setDeviceId(p.getValue().trim());
		}
		service.getContactsService().updateContacts(x, false, false);
		if (isLogin || x.getNode("/licenses") != null)
			service.getLicenseService().setLicenses(reply);
		if (Boolean.parseBoolean(x.getNodeText("/isversionmismatch")))
			EventService.publish(IEvent.EVENT.CHECKUPDATE, "");
	}

	/**
	 * The reply of action "u".
	 */
	@Override
	public void updateLoginData(String responseXml) {
		try {
			XMLObject x = new XMLObject(responseXml);
			if (x.getNodeText("/status").equalsIgnoreCase("success"))
				apply(responseXml, x, false);
		} catch (Exception e) {
			LogService.log("login data not updated:" + e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Tells the online contacts and the server that this device goes offline.
	 */
	@Override
	public void close() {
		if (!loggedIn.getAndSet(false))
			return;
		synchronized (this) {
			if (consumer != null)
				consumer.close();
		}
		for (Map<String, String> d : service.getContactsService().getMyContacts()) {
			try {
				if (service.getContactsService().isOnline(d.get(IUser.USERID), d.get(IUser.DEVICEID)))
					service.getMessageService().sendMessage(d.get(IUser.USERID), d.get(IUser.DEVICEID),
							IMessage.MSG_CONTACT_LOGOUT, "<empty/>");
			} catch (Exception e) {
			}
		}
		try {
			service.getMessageService().postXMLMessage("lo", XMLUtil.xmlTag(IUser.USERID, userId)
					+ XMLUtil.xmlTag(IUser.DEVICEID, service.getNetworkService().getSelfDeviceID()));
		} catch (Exception e) {
			LogService.log("logout not sent:" + e.getMessage(), Level.WARNING);
		}
	}

	@Override
	public boolean allowTransfers() {
		return loggedIn.get();
	}

	@Override
	public String getSelfID() {
		return userId;
	}

	@Override
	public String getSelfPassword() {
		return password;
	}

	@Override
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Action "apc"; a code the server takes brings new licences, so the user signs in again.
	 */
	@Override
	public boolean applyPromoCode(String code) throws Exception {
		XMLObject x = new XMLObject(service.getMessageService().postXMLMessage("apc",
				XMLUtil.xmlTag(ILicense.PROPS.PROMOCODE.name(), code)));
		if (!x.getNodeText("/status").equalsIgnoreCase("success"))
			return false;
		login();
		return true;
	}

	/**
	 * The device name others see; the system user name until one is set.
	 */
	@Override
	public String getSYS_UNAME() {
		return service.getPreferencesService().getPref(IUser.SYS_UNAME, System.getProperty("user.name"));
	}

	@Override
	public void setSYS_UNAME(String name) {
		service.getPreferencesService().setPref(IUser.SYS_UNAME, name);
	}
}
