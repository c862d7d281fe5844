package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.SortDevicesByLastLogin;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The user's contacts and their devices, kept in memory as the server's login reply, its answers
 * and the devices' pings give them. Each device is a map of properties (USERID, DEVICEID, the
 * INetwork address, port, relay, online and reachability keys, names, monthly limits...).
 * Contacts are added, deleted and accepted through server actions "ac" and "dc".
 */
public class ContactsServiceImpl implements IContactsService {

	/** device property of the link state; a device is linked unless it holds "false" */
	static final String LINKED = "LINKED";

	private final IService service;
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private final Set<String> contacts = new LinkedHashSet<String>();
	private final Map<String, Map<String, String>> pending = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();

	public ContactsServiceImpl(IService service) {
		this.service = service;
	}

	private static String key(String userid, String deviceid) {
		return (userid == null ? "" : userid.toLowerCase()) + "#" + (deviceid == null ? "" : deviceid.toLowerCase());
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	private String selfID() {
		return service.getUserService().getSelfID();
	}

	private boolean isSelf(String userid, String deviceid) {
		return selfID().equalsIgnoreCase(userid) && service.getNetworkService().getSelfDeviceID().equalsIgnoreCase(deviceid);
	}

	private static Map<String, String> trimmed(Map<String, String> props) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getKey() != null && e.getValue() != null)
				m.put(e.getKey(), e.getValue().trim());
		}
		return m;
	}

	private static void put(Map<String, String> m, String key, Object value) {
		if (value != null && !value.toString().isEmpty())
			m.put(key, value.toString());
	}

	/**
	 * This device as its peers see it: what the server said of it, with its live address, port,
	 * relay and names.
	 */
	private Map<String, String> selfDevice() {
		Map<String, String> m;
		synchronized (devices) {
			Map<String, String> stored = devices.get(key(selfID(), service.getNetworkService().getSelfDeviceID()));
			m = stored == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(stored);
		}
		// how this device is reached is for each peer to find out
		m.remove(INetwork.IS_IIP_REACHABLE);
		m.remove(INetwork.IS_EIP_REACHABLE);
		m.remove(INetwork.IS_DOMAIN_REACHABLE);
		put(m, IUser.USERID, selfID());
		put(m, IUser.DEVICEID, service.getNetworkService().getSelfDeviceID());
		put(m, IUser.DEVICETYPE, service.getUserService().getDeviceType());
		put(m, IUser.SYS_UNAME, service.getUserService().getSYS_UNAME());
		put(m, IUser.SYS_OS_NAME, service.getNetworkService().getClientOS());
		put(m, INetwork.EXTERNALIP, service.getNetworkService().getSelfExternalIP());
		put(m, INetwork.INTERNALIP, service.getNetworkService().getSelfInternalIP());
		put(m, INetwork.HTTPPORT, service.getNetworkService().getSelfHttpPort());
		put(m, INetwork.PEERTYPE, service.getNetworkService().getSelfPeerType());
		put(m, INetwork.RELAYIP, getSelfRELAYIP());
		put(m, INetwork.RELAYPORT, getSelfRELAYPORT());
		put(m, INetwork.RELAYPROTOCOL, getSelfRELAYProtocol());
		put(m, INetwork.RELAYDN, getSelfRELAYDN());
		put(m, INetwork.ISPRIVATECLOUD_ENDPOINT, service.getPrivateCloudService().isEndpoint());
		put(m, IPreferences.WILL_ACK_RECEIVES, service.getPreferencesService().getBooleanPref(IPreferences.WILL_ACK_RECEIVES, IPreferences.WILL_ACK_RECEIVES_DEFAULT));
		put(m, INetwork.ISONLINE, service.getUserService().allowTransfers());
		return m;
	}

	/**
	 * Takes the devices and contacts of a login reply (or of an answer with the same parts):
	 * /mydevices/device, /contactdevices/device, /contacts/contact and
	 * /pendingconnections/device.
	 */
	@Override
	public void updateContacts(XMLObject reply, boolean sendresponse, boolean checkgroup) {
		List<Map<String, String>> newPending = new ArrayList<Map<String, String>>();
		synchronized (devices) {
			for (String path : new String[] { "/mydevices/device", "/contactdevices/device" }) {
				for (Node node : reply.getNodes(path)) {
					Map<String, String> props = trimmed(node.getProperties());
					String userid = props.get(IUser.USERID);
					if (userid == null || userid.isEmpty() || props.get(IUser.DEVICEID) == null)
						continue;
					merge(userid, props.get(IUser.DEVICEID), props);
					contacts.add(lower(userid));
				}
			}
			for (Node node : reply.getNodes("/contacts/contact")) {
				String userid = node.getProperties().containsKey(IUser.USERID) ? node.getProperty(IUser.USERID) : node.getTextContent();
				if (userid != null && !userid.trim().isEmpty())
					contacts.add(lower(userid.trim()));
			}
			for (Node node : reply.getNodes("/pendingconnections/device")) {
				Map<String, String> props = trimmed(node.getProperties());
				String userid = props.get(IUser.USERID);
				if (userid == null || userid.isEmpty() || contacts.contains(lower(userid)))
					continue;
				if (pending.put(lower(userid), props) == null)
					newPending.add(props);
			}
			pending.keySet().removeAll(contacts);
		}
		for (Map<String, String> p : newPending)
			EventService.publish(IEvent.EVENT.PENDINGCONNECTION, p);
		if (sendresponse)
			pingAllContactsBG();
	}

	private Map<String, String> merge(String userid, String deviceid, Map<String, String> props) {
		synchronized (devices) {
			Map<String, String> d = devices.get(key(userid, deviceid));
			if (d == null) {
				d = new LinkedHashMap<String, String>();
				devices.put(key(userid, deviceid), d);
			}
			d.putAll(props);
			d.put(IUser.USERID, userid);
			d.put(IUser.DEVICEID, deviceid);
			return d;
		}
	}

	private List<Map<String, String>> select(String userid, boolean withSelf) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (devices) {
			for (Map<String, String> d : devices.values()) {
				if (userid != null && !d.get(IUser.USERID).equalsIgnoreCase(userid))
					continue;
				if (isSelf(d.get(IUser.USERID), d.get(IUser.DEVICEID))) {
					if (withSelf)
						list.add(selfDevice());
					continue;
				}
				list.add(new LinkedHashMap<String, String>(d));
			}
		}
		return list;
	}

	private String property(String userid, String deviceid, String key) {
		if (isSelf(userid, deviceid))
			return selfDevice().get(key);
		synchronized (devices) {
			Map<String, String> d = devices.get(key(userid, deviceid));
			return d == null ? null : d.get(key);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	@Override
	public String getFullName(String userid) {
		for (Map<String, String> d : select(userid, true)) {
			String name = ((d.get(IUser.FNAME) == null ? "" : d.get(IUser.FNAME)) + " "
					+ (d.get(IUser.LNAME) == null ? "" : d.get(IUser.LNAME))).trim();
			if (!name.isEmpty())
				return name;
		}
		return userid;
	}

	@Override
	public String getFirstName(String userid) {
		for (Map<String, String> d : select(userid, true)) {
			if (!isEmpty(d.get(IUser.FNAME)))
				return d.get(IUser.FNAME);
		}
		return userid;
	}

	/**
	 * The user's most recently signed-in device; empty when none is known.
	 */
	@Override
	public Map<String, String> getDeviceDefaultByUserID(String userid) {
		List<Map<String, String>> list = select(userid, true);
		new SortDevicesByLastLogin().sortDevices(list, true);
		return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
	}

	/**
	 * The devices of the user's contacts and of the user, this device left out.
	 */
	@Override
	public List<Map<String, String>> getMyContacts() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : select(null, false)) {
			if (isContactConnected(d.get(IUser.USERID)))
				list.add(d);
		}
		return list;
	}

	@Override
	public Map<String, String> getDevice(String userid, String deviceid) {
		if (isSelf(userid, deviceid))
			return selfDevice();
		synchronized (devices) {
			Map<String, String> d = devices.get(key(userid, deviceid));
			return d == null ? new HashMap<String, String>() : new LinkedHashMap<String, String>(d);
		}
	}

	@Override
	public List<Map<String, String>> getDevicesByUserId(String userid) {
		return select(userid, true);
	}

	/**
	 * Every known device; with maskContacts this device is left out.
	 */
	@Override
	public List<Map<String, String>> getDevices(boolean maskContacts) {
		return select(null, !maskContacts);
	}

	@Override
	public List<Map<String, String>> getDevicesFiltered(boolean maskContacts) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : getDevices(maskContacts)) {
			if (isContactConnected(d.get(IUser.USERID)))
				list.add(d);
		}
		return list;
	}

	/**
	 * The callers pass a search text first: the other devices whose user id, names or device
	 * name contain it.
	 */
	@Override
	public List<Map<String, String>> getDevices(String search, int status, boolean isLAN) {
		String s = lower(search).trim();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : getDevices(true)) {
			if (s.isEmpty() || lower(d.get(IUser.USERID)).contains(s) || lower(d.get(IUser.FNAME)).contains(s)
					|| lower(d.get(IUser.LNAME)).contains(s) || lower(d.get(IUser.SYS_UNAME)).contains(s))
				list.add(d);
		}
		return list;
	}

	@Override
	public void setOnlineStatus(String userid, String deviceid, boolean online) {
		Map<String, String> d;
		synchronized (devices) {
			Map<String, String> props = new HashMap<String, String>();
			props.put(INetwork.ISONLINE, Boolean.toString(online));
			d = new LinkedHashMap<String, String>(merge(userid, deviceid, props));
		}
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, d);
	}

	/**
	 * Asks the server to add the user as a contact (accepting the user's request if one is
	 * pending); the reply gives the contact's devices.
	 */
	@Override
	public void addContact(String userid, String deviceid, boolean sendresponse) throws Exception {
		StringBuilder req = new StringBuilder();
		req.append(XMLUtil.xmlTag(IUser.USERID, userid));
		req.append(XMLUtil.xmlTag(IUser.DEVICEID, deviceid));
		XMLObject reply = serverAction("ac", req.toString());
		Map<String, String> request;
		synchronized (devices) {
			contacts.add(lower(userid));
			request = pending.remove(lower(userid));
		}
		updateContacts(reply, false, false);
		// the requests count is refreshed on this event, the chats side panel on the next
		if (request != null)
			EventService.publish(IEvent.EVENT.PENDINGCONNECTION, null);
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, Map.of(IUser.USERID, userid));
		if (sendresponse) {
			for (Map<String, String> d : select(userid, false))
				ping(d.get(IUser.USERID), d.get(IUser.DEVICEID));
		}
	}

	private XMLObject serverAction(String action, String request) throws Exception {
		XMLObject reply = new XMLObject(service.getMessageService().postXMLMessage(action, request));
		if (!reply.getNodeText("/status").equalsIgnoreCase("success"))
			throw new Exception(reply.getNodeText("/details"));
		return reply;
	}

	@Override
	public void addMyContact(String userid, String deviceid) {
		synchronized (devices) {
			contacts.add(lower(userid));
			if (!devices.containsKey(key(userid, deviceid)))
				merge(userid, deviceid, new HashMap<String, String>());
		}
	}

	@Override
	public boolean isContactLinked(String guid) {
		for (Map<String, String> d : select(guid, false)) {
			if (!"false".equalsIgnoreCase(d.get(LINKED)))
				return true;
		}
		return false;
	}

	/**
	 * Messages are taken from the user's own devices and from linked contacts.
	 */
	@Override
	public boolean isContactConnected(String guid) {
		if (selfID().equalsIgnoreCase(guid))
			return true;
		synchronized (devices) {
			if (!contacts.contains(lower(guid)))
				return false;
		}
		return isContactLinked(guid);
	}

	@Override
	public void linkContact(String guid, boolean link) {
		for (Map<String, String> d : select(guid, false))
			linkContact(d.get(IUser.USERID), d.get(IUser.DEVICEID), link);
	}

	@Override
	public void linkContact(String userid, String deviceid, boolean link) {
		setDeviceProperty(userid, deviceid, LINKED, Boolean.toString(link));
	}

	@Override
	public boolean isOnline(String userid, String deviceid) {
		return Boolean.parseBoolean(property(userid, deviceid, INetwork.ISONLINE));
	}

	@Override
	public String getDeviceProperty(String userid, String deviceid, String key) {
		return property(userid, deviceid, key);
	}

	@Override
	public boolean isReachableIIP(String userid, String deviceid) {
		return Boolean.parseBoolean(property(userid, deviceid, INetwork.IS_IIP_REACHABLE));
	}

	@Override
	public boolean isReachableEIP(String userid, String deviceid) {
		return Boolean.parseBoolean(property(userid, deviceid, INetwork.IS_EIP_REACHABLE));
	}

	@Override
	public boolean isReachableDomain(String userid, String deviceid) {
		return Boolean.parseBoolean(property(userid, deviceid, INetwork.IS_DOMAIN_REACHABLE));
	}

	@Override
	public boolean isDeviceMobile(String userid, String deviceid) {
		String type = property(userid, deviceid, IUser.DEVICETYPE);
		return !isEmpty(type) && !type.equalsIgnoreCase(IUser.DEVICETYPE_DESKTOP);
	}

	/**
	 * A device without a relay of its own goes through the user's relay.
	 */
	private boolean hasRelay(String userid, String deviceid) {
		return !isEmpty(property(userid, deviceid, INetwork.RELAYIP));
	}

	@Override
	public String getRELAYIP(String userid, String deviceid) {
		return hasRelay(userid, deviceid) ? property(userid, deviceid, INetwork.RELAYIP) : getSelfRELAYIP();
	}

	@Override
	public String getRELAYPORT(String userid, String deviceid) {
		if (!hasRelay(userid, deviceid))
			return getSelfRELAYPORT();
		String port = property(userid, deviceid, INetwork.RELAYPORT);
		return isEmpty(port) ? INetwork.RELAYPORT_DEFAULT : port;
	}

	@Override
	public String getRELAYProtocol(String userid, String deviceid) {
		if (!hasRelay(userid, deviceid))
			return getSelfRELAYProtocol();
		return protocol(property(userid, deviceid, INetwork.RELAYPROTOCOL), property(userid, deviceid, INetwork.RELAYHTTPS));
	}

	@Override
	public String getRELAYDN(String userid, String deviceid) {
		return hasRelay(userid, deviceid) ? property(userid, deviceid, INetwork.RELAYDN) : getSelfRELAYDN();
	}

	/**
	 * RELAYPROTOCOL is a prefix such as "https://"; RELAYHTTPS is either such a prefix or a
	 * boolean.
	 */
	private static String protocol(String relayProtocol, String relayHttps) {
		if (!isEmpty(relayProtocol) && relayProtocol.endsWith("://"))
			return relayProtocol;
		if (!isEmpty(relayHttps) && relayHttps.endsWith("://"))
			return relayHttps;
		return Boolean.parseBoolean(relayHttps) ? INetwork.protocolHttps : INetwork.protocolHttp;
	}

	/**
	 * A setting: the preference (the settings file is copied into the preferences at login, and
	 * the login reply's preferences follow), else the settings file.
	 */
	private String setting(String key) {
		String v = null;
		try {
			v = service.getPreferencesService().getPref(key, null);
		} catch (Exception e) {
		}
		return isEmpty(v) ? EldanexProperties.getProperty(key) : v;
	}

	@Override
	public String getSelfRELAYIP() {
		String ip = setting(INetwork.RELAYIP);
		return isEmpty(ip) ? INetwork.RELAYIP_DEFAULT : ip;
	}

	@Override
	public String getSelfRELAYPORT() {
		String port = setting(INetwork.RELAYPORT);
		return isEmpty(port) ? INetwork.RELAYPORT_DEFAULT : port;
	}

	@Override
	public String getSelfRELAYProtocol() {
		return protocol(setting(INetwork.RELAYPROTOCOL), setting(INetwork.RELAYHTTPS));
	}

	@Override
	public String getSelfRELAYDN() {
		String dn = setting(INetwork.RELAYDN);
		return dn == null ? "" : dn;
	}

	@Override
	public boolean verifyContactLinked(String contactid, String devicename) {
		for (Map<String, String> d : select(contactid, false)) {
			if ((devicename.equalsIgnoreCase(d.get(IUser.DEVICEID)) || devicename.equalsIgnoreCase(d.get(IUser.SYS_UNAME)))
					&& !"false".equalsIgnoreCase(d.get(LINKED)))
				return true;
		}
		return false;
	}

	@Override
	public void updateContactInfo(String userid, String deviceid, Map<String, String> info, boolean islocallogin) {
		if (isEmpty(userid) || isEmpty(deviceid) || isSelf(userid, deviceid))
			return;
		merge(userid, deviceid, trimmed(info));
	}

	/**
	 * Asks the server to remove the contact, then forgets the user's devices.
	 */
	@Override
	public void deleteContact(String userid) {
		try {
			serverAction("dc", XMLUtil.xmlTag(IUser.USERID, userid));
		} catch (Exception e) {
			LogService.log("delete contact " + userid + " failed:" + e.getMessage(), Level.WARNING);
		}
		synchronized (devices) {
			for (Map<String, String> d : select(userid, false))
				devices.remove(key(userid, d.get(IUser.DEVICEID)));
			contacts.remove(lower(userid));
		}
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, Map.of(IUser.USERID, userid));
	}

	@Override
	public void deleteContact(String userid, String deviceid) {
		try {
			serverAction("dc", XMLUtil.xmlTag(IUser.USERID, userid) + XMLUtil.xmlTag(IUser.DEVICEID, deviceid));
		} catch (Exception e) {
			LogService.log("delete contact " + userid + "#" + deviceid + " failed:" + e.getMessage(), Level.WARNING);
		}
		removeMyContact(userid, deviceid);
	}

	@Override
	public void removeMyContact(String userid, String deviceid) {
		synchronized (devices) {
			devices.remove(key(userid, deviceid));
			if (select(userid, false).isEmpty())
				contacts.remove(lower(userid));
		}
		// the chats side panel follows a removed contact on this event, as on a status change
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, Map.of(IUser.USERID, userid));
	}

	@Override
	public String getDevicesAsXML(String userid) {
		StringBuilder xml = new StringBuilder();
		for (Map<String, String> d : select(userid, true)) {
			xml.append(XMLUtil.xmlStartTag("device")).append(XMLUtil.mapToXML(d)).append(XMLUtil.xmlEndTag("device"));
		}
		return xml.toString();
	}

	/**
	 * Probes each address of each contact device for its HTTP server, then sends it MSG_PING with
	 * this device's properties.
	 */
	@Override
	public void pingAllContacts() {
		for (Map<String, String> d : getMyContacts())
			ping(d.get(IUser.USERID), d.get(IUser.DEVICEID));
	}

	private void ping(String userid, String deviceid) {
		int port = getDevicePort(userid, deviceid);
		setDeviceProperty(userid, deviceid, INetwork.IS_IIP_REACHABLE,
				Boolean.toString(probe(property(userid, deviceid, INetwork.INTERNALIP), port, deviceid)));
		setDeviceProperty(userid, deviceid, INetwork.IS_EIP_REACHABLE,
				Boolean.toString(probe(property(userid, deviceid, INetwork.EXTERNALIP), port, deviceid)));
		setDeviceProperty(userid, deviceid, INetwork.IS_DOMAIN_REACHABLE,
				Boolean.toString(probe(property(userid, deviceid, INetwork.DOMAIN), port, deviceid)));
		try {
			service.getMessageService().sendMessage(userid, deviceid, IMessage.MSG_PING, XMLUtil.xmlStartTag("device")
					+ XMLUtil.mapToXML(selfDevice()) + XMLUtil.xmlEndTag("device"));
		} catch (Exception e) {
			LogService.log("ping " + userid + "#" + deviceid + " failed:" + e.getMessage(), Level.WARNING);
		}
	}

	private static boolean probe(String host, int port, String deviceid) {
		return !isEmpty(host) && NetworkService.isHttpOpen(host, port, INetwork.HTTP_PORT_CHECK_TIMEOUT, deviceid);
	}

	@Override
	public void pingAllContactsBG() {
		Thread t = new Thread(this::pingAllContacts, "B.PING");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void setDeviceProperty(String userid, String deviceid, String key, String value) {
		Map<String, String> props = new HashMap<String, String>();
		props.put(key, value);
		merge(userid, deviceid, props);
	}

	@Override
	public String addGroup(String name) {
		String groupid = UUID.randomUUID().toString();
		synchronized (groups) {
			groups.put(groupid, new ArrayList<Map<String, String>>());
		}
		return groupid;
	}

	@Override
	public void addDeviceToGroup(String groupid, Map<String, String> user) throws Exception {
		synchronized (groups) {
			List<Map<String, String>> group = groups.get(groupid);
			if (group == null)
				throw new Exception("No such group: " + groupid);
			group.add(user);
		}
	}

	@Override
	public List<Map<String, String>> getSelfDevices() {
		List<Map<String, String>> list = select(selfID(), false);
		list.add(selfDevice());
		return list;
	}

	@Override
	public String getUserNameDeviceName(String userid, String deviceid) {
		String device = property(userid, deviceid, IUser.SYS_UNAME);
		return getFullName(userid) + (isEmpty(device) ? "" : " (" + device + ")");
	}

	@Override
	public String getSysNameOSName(String userid, String deviceid) {
		String os = property(userid, deviceid, IUser.SYS_OS_NAME);
		String name = property(userid, deviceid, IUser.SYS_UNAME);
		return (isEmpty(name) ? deviceid : name) + (isEmpty(os) ? "" : " (" + os + ")");
	}

	@Override
	public String getPendingConnectionMessage(Map<String, String> data) {
		String name = ((isEmpty(data.get(IUser.FNAME)) ? "" : data.get(IUser.FNAME)) + " "
				+ (isEmpty(data.get(IUser.LNAME)) ? "" : data.get(IUser.LNAME))).trim();
		return (name.isEmpty() ? getFullName(data.get(IUser.USERID)) : name) + " wants to add you as a contact.";
	}

	@Override
	public Collection<Map<String, String>> getPendingConnections() {
		synchronized (devices) {
			return new ArrayList<Map<String, String>>(pending.values());
		}
	}

	/**
	 * Others add the user by the user's id.
	 */
	@Override
	public String getInviteCode() {
		return selfID();
	}

	@Override
	public void close() {
		synchronized (devices) {
			devices.clear();
			contacts.clear();
			pending.clear();
		}
	}

	@Override
	public int getDevicePort(String userid, String deviceid) {
		if (isSelf(userid, deviceid))
			return service.getNetworkService().getSelfHttpPort();
		try {
			return Integer.parseInt(property(userid, deviceid, INetwork.HTTPPORT));
		} catch (Exception e) {
			return INetwork.httpPort;
		}
	}

	/**
	 * On the same LAN: behind the same external address.
	 */
	@Override
	public boolean checkDeviceIsLAN(String userid, String deviceid) {
		String ip = property(userid, deviceid, INetwork.EXTERNALIP);
		return !isEmpty(ip) && ip.equals(service.getNetworkService().getSelfExternalIP());
	}
}
