package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.WebAppsService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * The main Message Service.
 */
public final class MessageServiceImpl implements IMessageService {
	private IService service;
	private final Map<String, String> relayHeaders = new HashMap<String, String>();
	private boolean sendEnabled = true;

	public MessageServiceImpl(IService serviceIn) {
		this.service = serviceIn;
		dispatcher = new ProtocolHandler(serviceIn);
	}

	private ProtocolHandler dispatcher;

	private final Map<String, ExecutorService> executors = Collections
			.synchronizedMap(new HashMap<String, ExecutorService>());

	// one small thread pool per recipient (user id + device id)
	private ExecutorService executorFor(String key) {
		synchronized (executors) {
			ExecutorService es = null;
			if ((es = executors.get(key)) == null) {
				ThreadPoolExecutor tpe = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
				tpe.setKeepAliveTime(60, TimeUnit.SECONDS);
				tpe.allowCoreThreadTimeOut(true);
				es = tpe;
				executors.put(key, es);
			}
			return es;
		}
	}

	@Override
	public final void close() {
		synchronized (executors) {
			for (ExecutorService service : executors.values()) {
				try {
					service.shutdown();
					try {
						if (!service.awaitTermination(10, TimeUnit.SECONDS)) {
							service.shutdownNow();
						}
					} catch (InterruptedException e) {
						service.shutdownNow();
					}
				} catch (Exception e) {
				}
			}
		}
		try {
			this.dispatcher.shutdown();
		} catch (Exception e) {
		}
		try {
			MessageQ.getInstance().close();
		} catch (Exception e) {
		}
	}

	final AtomicLong inFlightCount = new AtomicLong(0);

	/**
	 * Sends the message on the recipient's executor; logout messages are sent
	 * immediately on the calling thread.
	 */
	@Override
	public final void sendMessage(final String to, final String toDeviceID, final String topic, final String message,
			final String contactQ) throws Exception {
		inFlightCount.incrementAndGet();
		// logout messages are sent synchronously
		if (topic.equalsIgnoreCase(IMessage.MSG_CONTACT_LOGOUT)) {
			try {
				sendToQueue(to, toDeviceID, topic, message, contactQ);
			} catch (Exception e) {
			} finally {
				inFlightCount.decrementAndGet();
			}
			return;
		}

		Runnable task = new Runnable() {
			private long seq;

			@Override
			public final void run() {
				try {
					sendToQueue(to, toDeviceID, topic, message, contactQ);
				} catch (Exception e) {
					LogService.log("MS.sendMessage: topic " + topic + " to " + to + " failed: " + e.getMessage(), Level.WARNING);
				} finally {
					inFlightCount.decrementAndGet();
				}
			}
		};
		executorFor(to + toDeviceID).execute(task);
	}

	/**
	 * Send message to recipient
	 */
	@Override
	public final void sendMessage(final String to, final String toDeviceID, final String topic, final String message)
			throws Exception {
		sendMessage(to, toDeviceID, topic, message, MessageService.getContactQ(to, toDeviceID));
	}

	private void sendToQueue(final String to, final String toDeviceId, final String topic, final String message,
			final String contactQ) throws Exception {
		if (sendEnabled) {
			long today = System.currentTimeMillis();
			String toURLString = null;
			String messageXML = MessageService.createMessage(service.getUserService().getSelfID(),
					service.getNetworkService().getSelfDeviceID(), to, toDeviceId, topic, message, loadRelayHeaders());
			// send it
			Map<String, String> params = new HashMap<String, String>();
			params.put(IMessage.QUEUE, contactQ);
			params.put(IUser.FROM, service.getUserService().getSelfID());
			params.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
			toURLString = getPutMessageUrl(to, toDeviceId, "x/pm");
			try {
				NetworkService.post(toURLString, params, messageXML, MessageService.getMessageKey(contactQ));
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Send a message through the relay given in the headers, or through the
	 * default server if no relay is given.
	 * 
	 * @throws Exception
	 */
	@Override
	public final void sendMessageToProxy(String contactQ, String topic, String message, Map<String, String> headersIn)
			throws Exception {
		// send it
		Map<String, String> params = new HashMap<String, String>();
		params.put(IMessage.QUEUE, contactQ);
		params.put(IUser.FROM, service.getUserService().getSelfID());
		params.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
		String toURLString = null;
		StringBuilder messageUrl = new StringBuilder();
		while (true) {
			if (!headersIn.isEmpty() && headersIn.containsKey(INetwork.RELAYIP)) {
				messageUrl.append(headersIn.get(INetwork.RELAYHTTPS));
				String der = headersIn.get(INetwork.RELAYDN);
				if ((der == null) || (der.isEmpty())) {
					der = headersIn.get(INetwork.RELAYIP);
				}
				messageUrl.append(der);
				String p = headersIn.get(INetwork.RELAYPORT);
				if ((p == null) || (p.isEmpty()) || (p.equalsIgnoreCase("80"))) {
					p = "";
				} else {
					messageUrl.append(":");
				}
				messageUrl.append(p);
				messageUrl.append("/");
				messageUrl.append("b4");
				messageUrl.append("/");
				messageUrl.append("x/pm");
				break;
			}
			messageUrl.append(EldanexProperties.getProperty("RELAYURL", "https://www.relay.example"));
			messageUrl.append("/");
			messageUrl.append("b4");
			messageUrl.append("/");
			messageUrl.append("x/pm");
			break;
		}
		toURLString = messageUrl.toString();
		try {
			String messageXml = MessageService.createMessage(service.getUserService().getSelfID(),
					service.getNetworkService().getSelfDeviceID(), "Eldanex", IEldanex.eldanexSystemDeviceId, topic,
					message, loadRelayHeaders());
			NetworkService.post(toURLString, params, messageXml, MessageService.getMessageKey(contactQ));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Return a map containing relay headers if present or empty map otherwise.
	 * 
	 * @return Map<String, String>
	 */
	private Map<String, String> loadRelayHeaders() {
		synchronized (this.relayHeaders) {
		if (this.relayHeaders.isEmpty()) {
			try {
				this.relayHeaders.put(INetwork.RELAYIP, this.service.getContactsService().getSelfRELAYIP());
				this.relayHeaders.put(INetwork.RELAYDN, this.service.getContactsService().getSelfRELAYDN());
				this.relayHeaders.put(INetwork.RELAYPORT, this.service.getContactsService().getSelfRELAYPORT());
				this.relayHeaders.put(INetwork.RELAYHTTPS, this.service.getContactsService().getSelfRELAYProtocol());

			} catch (Exception e) {
			}
		}
		return new HashMap<String, String>(this.relayHeaders);
		}
	}

	@Override
	public final String getPutMessageUrl(String userid, String deviceid, String method) {
		PeerEndpoint pe = new PeerEndpoint(this.service, userid, deviceid);
		StringBuilder messageUrl = new StringBuilder();
		messageUrl.append(pe.pmProtocolClient);
		messageUrl.append(pe.pmIPClient);
		if (!pe.pmPortClient.equalsIgnoreCase("80")) {
			messageUrl.append(":");
			messageUrl.append(pe.pmPortClient);
		}
		messageUrl.append("/");
		messageUrl.append("b4");
		messageUrl.append("/");
		messageUrl.append(method);
		return messageUrl.toString();
	}

	@Override
	public final String getGetMessageUrl() {
		StringBuilder messageUrl = new StringBuilder();
		messageUrl.append(getBaseUrl()).append("/x/gm");
		return messageUrl.toString();
	}

	@Override
	public final String getPostUrl(String method) {
		StringBuilder messageUrl = new StringBuilder();
		messageUrl.append(getBaseUrl()).append("/x/a?a=").append(method);
		return messageUrl.toString();
	}

	/**
	 * Return the base url to talk to.
	 * <p />
	 * <ul>
	 * <li>For a private cloud endpoint, its static configuration is used.</li>
	 * <li>For a private cloud client, the first reachable address of the server is
	 * used: domain, external IP, internal IP, otherwise the own relay.</li>
	 * </ul>
	 * <p />
	 * Otherwise, or if no address was found, the own relay is used.
	 * 
	 * @return String
	 */
	private String getBaseUrl() {
		String ip = null;
		String p = null;
		String h = null;
		String desc = "";
		if (this.service.getPrivateCloudService().isEndpoint()) {
			ip = EldanexProperties.getProperty(INetwork.RELAYIP);
			p = EldanexProperties.getProperty(INetwork.RELAYPORT);
			boolean https = false;
			try {
				https = EldanexProperties.getBooleanProperty(INetwork.RELAYHTTPS, false);
			} catch (Exception e) {
			}
			h = https ? "https://" : "http://";
			desc = "EP-" + ip + "#" + p;
		} else if (this.service.getPrivateCloudService().isClient()) {
			String serverUser = this.service.getPrivateCloudService().getServerUserID();
			String serverDevice = this.service.getPrivateCloudService().getServerDeviceID();
			if (this.service.getContactsService().isReachableDomain(serverUser, serverDevice)) {
				ip = this.service.getContactsService().getDeviceProperty(serverUser, serverDevice, INetwork.DOMAIN);
				p = String.valueOf(this.service.getContactsService().getDevicePort(serverUser, serverDevice));
				boolean https = true;
				try {
					https = Boolean.parseBoolean(this.service.getContactsService()
							.getDeviceProperty(serverUser, serverDevice, INetwork.DOMAINHTTPS));
				} catch (Exception e) {
				}
				h = https ? "https://" : "http://";
				desc = "DIPR-" + serverUser + "#" + serverDevice;
			} else if (this.service.getContactsService().isReachableEIP(serverUser, serverDevice)) {
				ip = this.service.getContactsService().getDeviceProperty(serverUser, serverDevice, INetwork.EXTERNALIP);
				p = String.valueOf(this.service.getContactsService().getDevicePort(serverUser, serverDevice));
				h = "http://";
				desc = "EIPR-" + serverUser + "#" + serverDevice;
			} else if (this.service.getContactsService().isReachableIIP(serverUser, serverDevice)) {
				ip = this.service.getContactsService().getDeviceProperty(serverUser, serverDevice, INetwork.INTERNALIP);
				p = String.valueOf(this.service.getContactsService().getDevicePort(serverUser, serverDevice));
				h = "http://";
				desc = "IIPR-" + serverUser + "#" + serverDevice;
			} else {
				ip = this.service.getContactsService().getSelfRELAYIP();
				p = this.service.getContactsService().getSelfRELAYPORT();
				h = this.service.getContactsService().getSelfRELAYProtocol();
				desc = "PCR-" + serverUser + "#" + serverDevice;
			}
		} else {
			ip = this.service.getContactsService().getSelfRELAYIP();
			p = this.service.getContactsService().getSelfRELAYPORT();
			h = this.service.getContactsService().getSelfRELAYProtocol();
		}
		if ((ip == null) || (ip.isEmpty())) {
			// default to relay IP as set in our server.
			ip = this.service.getContactsService().getSelfRELAYIP();
			p = this.service.getContactsService().getSelfRELAYPORT();
			h = this.service.getContactsService().getSelfRELAYProtocol();
		}

		StringBuilder messageUrl = new StringBuilder();
		messageUrl.append(h);
		messageUrl.append(ip);
		if (!p.equalsIgnoreCase("80")) {
			messageUrl.append(":");
			messageUrl.append(p);
		}
		messageUrl.append("/");
		messageUrl.append("b4");
		return messageUrl.toString();
	}

	/**
	 * Post an XML message to the server and return its response.
	 * 
	 * @param method    Action name.
	 * @param xmlMessge Message to send.
	 * @throws Exception
	 */
	@Override
	public final String postXMLMessage(String method, String xmlMessge) throws Exception {
		StringBuilder dataxml = new StringBuilder();
		dataxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		dataxml.append("<request>");
		dataxml.append(XMLUtil.xmlTag(IUser.FROM, this.service.getUserService().getSelfID()));
		dataxml.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, this.service.getNetworkService().getSelfDeviceID()));
		dataxml.append(xmlMessge);
		dataxml.append("</request>");
		Map<String, String> params = new HashMap<String, String>();
		params.put("a", method);
		return NetworkService.post(getPostUrl(method), params, dataxml.toString(),
				UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
	}

	@Override
	public final void sendEmailToRecipients(String spaceid, String subject, String description, byte soap,
			Collection<String> proxies, Collection<Map<String, String>> recipientsUsers, int numFiles,
			long totalFilesSize, Map<String, String> spaceOptions, boolean includeDescInMessge) {
		// send share links to those recipients that are not online now
		boolean sendSpaceOption = false;
		try {
			sendSpaceOption = Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_EMAILCOPYSELF));
		} catch (Exception xio) {
		}
		for (Map<String, String> recipient : recipientsUsers) {
			try {
				String userid = recipient.get(IUser.USERID);
				String deviceid = recipient.get(IUser.DEVICEID);
				if (!this.service.getContactsService().isOnline(userid, deviceid)) {
					// construct the ids and xml
					Set<String> eul = new HashSet<String>();
					eul.add(userid);
					StringBuilder body = new StringBuilder();
					// send mail
					if (includeDescInMessge) {
						body.append(description);
						WebAppsService links = new WebAppsService(this.service);
						body.append(links.getFilesSharedMessage(spaceid, subject, this.service.getUserService()
								.getSelfID(), this.service.getNetworkService().getSelfDeviceID(), userid, spaceOptions));
					} else {
						WebAppsService links = new WebAppsService(this.service);
						body.append(links.getSecureMessage(spaceid, subject, this.service.getUserService().getSelfID(),
								this.service.getNetworkService().getSelfDeviceID(), userid, spaceOptions));
					}
					sendEmailXml(eul, subject, body.toString(), sendSpaceOption);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Send an email to the given recipients through the server. Errors are
	 * ignored.
	 * 
	 * @param recipientEmails Collection<String> List of recipient user ids.
	 * @param subject         String Subject.
	 * @param body            String Body.
	 */
	@Override
	public final void sendEmail(Collection<String> recipientEmails, String subject, String body) {
		sendEmailXml(recipientEmails, subject, body, false);
	}

	private void sendEmailXml(Collection<String> recipientEmails, String subject, String body, boolean sendSpaceOption) {
		StringBuilder xmlBody = new StringBuilder();
		// add owner
		xmlBody.append(XMLUtil.xmlTag(IUser.FROM, this.service.getUserService().getSelfID()));
		xmlBody.append(XMLUtil.xmlStartTag(IUser.TO));
		for (String uid : recipientEmails) {
			xmlBody.append(XMLUtil.xmlTag(IUser.USERID, uid));
		}
		xmlBody.append(XMLUtil.xmlEndTag(IUser.TO));
		xmlBody.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject))
				.append(XMLUtil.xmlStartTag(ISpace.DESCRIPTION)).append(new Base64().encode(body.getBytes()))
				.append(XMLUtil.xmlEndTag(ISpace.DESCRIPTION));
		xmlBody.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_EMAILCOPYSELF, Boolean.toString(sendSpaceOption)));
		try {
			postXMLMessage("sem", xmlBody.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Send a MSG_SENDSPACE message with the space id and queue to the given
	 * device.
	 * 
	 * @param spaceId
	 * @throws Exception
	 */
	private void sendSpaceMessage(String spaceId, String toUserId, String toDeviceId, String queue) throws Exception {
		StringBuilder messageSendSpaceMessage = new StringBuilder();
		messageSendSpaceMessage.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
		messageSendSpaceMessage.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sendMessage(toUserId, toDeviceId, IMessage.MSG_SENDSPACE, messageSendSpaceMessage.toString());
	}

	/**
	 * Handles an incoming message.
	 */
	@Override
	public final void handleMessage(XMLObject messageXML) {
		dispatcher.handleMessage2(messageXML);
	}

	/**
	 * Send the space as XML to the given device.
	 * 
	 * @throws Exception
	 */
	@Override
	public final void sendSpace(String toUserId, String toDeviceId, String spaceId) throws Exception {
		StringBuilder keyXML = new StringBuilder();
		keyXML.append(XMLUtil.xmlStartTag("spaces"));
		keyXML.append(this.service.getSpaceService().getSpaceAsXML(spaceId, true));
		keyXML.append(XMLUtil.xmlEndTag("spaces"));
		sendMessage(toUserId, toDeviceId, IMessage.MSG_UPDATES_SENT, keyXML.toString());
	}

	private final Object pollLock = new Object();

	/**
	 * Poll and handle messages until too many polls in a row return no message or
	 * the allowed time has passed.
	 */
	@Override
	public final void checkMessagsUntilNoMessages(long timeoutInMs) {
		long startTime = System.currentTimeMillis();
		long longPollTimeout = 5000;
		long iterations = (timeoutInMs - longPollTimeout) / 10000;
		if (iterations <= 0) {
			iterations = 1;
		}
		if (timeoutInMs <= 10000) {
			timeoutInMs = longPollTimeout;
		}
		this.service.getPreferencesService().setPref(IPreferences.LONGPOLL, Boolean.TRUE.toString());
		this.service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS,
				Integer.toString((int) longPollTimeout));
		synchronized (pollLock) {
			XMLObject messageXML;
			String topic = "";
			int i = 0;
			while ((i <= iterations) && ((System.currentTimeMillis() - startTime) < timeoutInMs)) {
				try {
					synchronized (pollLock) {
						String toq = this.service.getNetworkService().getSelfQ();
						boolean longpoll = this.service.getPreferencesService().getBooleanPref(IPreferences.LONGPOLL,
								true);
						long longpollwait = 10000;
						if (this.service.getPrivateCloudService().isClient()) {
							longpollwait = 10 * 60 * 1000;
						} else if (this.service.getUserService().getDeviceType() == IUser.DEVICETYPE_DESKTOP) {
							longpollwait = this.service.getPreferencesService().getLongPref(IPreferences.LONGPOLL_WAIT_MS,
									10000);
						}
						messageXML = getMessage(toq, longpoll, longpollwait);
						topic = messageXML.getNodeText("/" + IMessage.TOPIC);
						if (!topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE)) {
							i = 0;
							handleMessage(messageXML);
						} else {
							i++;
						}
					}
				} catch (Exception e1) {
				}
			}
		}
	}

	@Override
	public final XMLObject checkMessage() throws Exception {
		long start = System.currentTimeMillis();
		UUID updateSchedulerID = UUID.randomUUID();
		String toq = this.service.getNetworkService().getSelfQ();
		boolean longpoll = this.service.getPreferencesService().getBooleanPref(IPreferences.LONGPOLL, true);
		long longpollwait = 10000;
		if (this.service.getPrivateCloudService().isServer()) {
			longpoll = true;
		} else if (this.service.getPrivateCloudService().isClient()) {
			longpollwait = 10 * 60 * 1000;
		} else if (this.service.getUserService().getDeviceType() == IUser.DEVICETYPE_DESKTOP) {
			longpollwait = this.service.getPreferencesService().getLongPref(IPreferences.LONGPOLL_WAIT_MS, 10000);
		}
		XMLObject messageXML = getMessage(toq, longpoll, longpollwait);
		String topic = messageXML.getNodeText("/" + IMessage.TOPIC);
		if (!topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE)) {
			this.handleMessage(messageXML);
		}
		MessageConsumerImpl.setDelay(topic);
		return messageXML;
	}

	@Override
	public final XMLObject getMessage(String toq, boolean longPoll, long longPollValue) throws Exception {
		XMLObject messageObject;
		if (this.service.getPrivateCloudService().isServer()) {
			// wait until a message is available in the local queue
			byte[] b = null;
			MessageQ mq = MessageQ.getInstance();
			b = (byte[]) mq.getQ(toq).getUntilAvailable();
			String decBytes = EncryptionService.deCrypt(b, MessageService.getMessageKey(toq));
			messageObject = new XMLObject(decBytes);
		} else {
			String messageRes = IMessage.MSG_NOMESSAGE;
			long t = System.currentTimeMillis();
			Map<String, String> params = new HashMap<String, String>();
			try {
				String key = MessageService.getMessageKey(toq);
				params.put(IMessage.QUEUE, toq);
				params.put(IMessage.LONGPOLL, Boolean.toString(longPoll));
				params.put(IMessage.LONGPOLLVAL, Long.toString(longPollValue));
				params.put(IUser.FROM, this.service.getUserService().getSelfID());
				params.put(IUser.DEVICEIDFROM, this.service.getNetworkService().getSelfDeviceID());
				String response = null;
				response = NetworkService.post(getGetMessageUrl(), params, this.service.getUserService().getSelfID(),
						key);
				messageRes = response;
				// strip characters that are not allowed in XML 1.0
				messageRes = messageRes.replaceAll(
						"[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
				messageObject = new XMLObject(messageRes);
			} catch (Exception e) {
				throw e;
			}
		}
		return messageObject;
	}

	/**
	 * Send an encrypted FCM payload through the server if the target device is a
	 * mobile device. Returns the server response, or null if nothing was sent or
	 * sending failed.
	 */
	@Override
	public final String sendFCMNotification(String touserid, String todeviceid, Map<String, String> fcmData) {
		String fCMNotificationResponse = null;
		try {
			if (this.service.getContactsService().isDeviceMobile(touserid, todeviceid)) {
				StringBuilder xml = new StringBuilder();
				xml.append(XMLUtil.xmlTag(IUser.FROM, this.service.getUserService().getSelfID()));
				xml.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, this.service.getNetworkService().getSelfDeviceID()));
				xml.append(XMLUtil.xmlTag(IUser.TO, touserid));
				xml.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, todeviceid));
				xml.append(XMLUtil.xmlTag(IMessage.FCMPAYLOAD, EncryptionService.encryptMap(fcmData)));
				fCMNotificationResponse = postXMLMessage("fcmnotfn", xml.toString());
			}
		} catch (Exception e) {
		}
		return fCMNotificationResponse;
	}

	@Override
	public final void setProtocolHandler(String messageTopic, IProtocol protocolHandler) {
		dispatcher.setProtocol(messageTopic, protocolHandler);
	}

}
