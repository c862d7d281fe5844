package com.eldanex.stubs;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Base64;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the vendor's central sign-in server; it is not rebuilt. It answers the server
 * actions that this project's client posts to /b4/x/a?a=<action> (LoginManager, NetworkService,
 * FieldValidator, ContactsServiceImpl, SpaceServiceImpl, MessageServiceImpl) from what it keeps in
 * memory: accounts, signed-in devices, contacts, contact requests, each device's reported address
 * and port, and the spaces it was told of. It grants no licence (a reply holds no licences part),
 * accepts no promotion code, and sends no push notification; the e-mails it is asked to send are
 * kept, not sent (CentralServer lists them at /mails).
 */
final class Directory {

	private static final class Account {
		String userid, password, fname, lname, remq, rema;
		/** users this one asked for or accepted as contacts; a contact is mutual */
		final Set<String> listed = new LinkedHashSet<String>();
		final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
		/** user#device of contacts' devices that this user removed */
		final Set<String> removed = new HashSet<String>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** user#device of the signed-in devices */
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, Map<String, String>> spaces = new HashMap<String, Map<String, String>>();
	/** the e-mails the clients asked to send (action sem), oldest first */
	private final List<String> mails = new ArrayList<String>();

	private static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	private static String text(XMLObject req, String name) {
		return req.getNodeText("/" + name).trim();
	}

	synchronized String handle(String action, XMLObject req) {
		try {
			if ("ca".equals(action))
				return createAccount(req);
			if ("rp".equals(action))
				return resetPassword(req);
			if ("l".equals(action))
				return login(req);
			if ("ci".equals(action))
				return contactInfo(req);
			Account me = accounts.get(lower(text(req, IUser.FROM)));
			String device = text(req, IUser.DEVICEIDFROM);
			if (me == null || !sessions.contains(lower(me.userid) + "#" + lower(device)))
				return error("Not signed in");
			switch (action) {
			case "lo":
				return logout(me, device);
			case "u":
				return success(state(me));
			case "gd":
				return devices(me, text(req, IUser.USERID));
			case "ac":
				return addContact(me, text(req, IUser.USERID));
			case "dc":
				return deleteContact(me, text(req, IUser.USERID), text(req, IUser.DEVICEID));
			case "en":
				return registerSpace(me, req);
			case "ms":
				return spaceStatus(req);
			case "sem":
				return keepMail(me, req);
			default:
				// push (fcmnotfn), promotion codes (apc) and the rest are not served
				return error("Not served by this server: " + action);
			}
		} catch (Exception e) {
			return error(e.getMessage());
		}
	}

	private String createAccount(XMLObject req) {
		String userid = lower(text(req, IUser.USERID));
		if (userid.isEmpty() || text(req, IUser.PASSWORD).isEmpty())
			return error("User id and password are required");
		if (accounts.containsKey(userid))
			return error("An account for " + userid + " already exists");
		Account a = new Account();
		a.userid = userid;
		a.password = text(req, IUser.PASSWORD);
		a.fname = text(req, IUser.FNAME);
		a.lname = text(req, IUser.LNAME);
		a.remq = text(req, IUser.REMQ);
		a.rema = text(req, IUser.REMA);
		accounts.put(userid, a);
		return success("");
	}

	/**
	 * The new password is set when the reminder question and answer match the account's.
	 */
	private String resetPassword(XMLObject req) {
		Account a = accounts.get(lower(text(req, IUser.USERID)));
		if (a == null)
			return error("No account for " + text(req, IUser.USERID));
		if (!a.remq.equalsIgnoreCase(text(req, IUser.REMQ)) || !a.rema.equalsIgnoreCase(text(req, IUser.REMA)))
			return error("The reminder question or answer does not match");
		if (text(req, IUser.PASSWORD).isEmpty())
			return error("The new password is empty");
		a.password = text(req, IUser.PASSWORD);
		return success("");
	}

	/**
	 * Action "l": checks the password, keeps the device's reported properties (address, port,
	 * relay, names) and signs the device in.
	 */
	private String login(XMLObject req) {
		String userid = text(req, IUser.USERID).isEmpty() ? text(req, IUser.FROM) : text(req, IUser.USERID);
		String deviceid = text(req, IUser.DEVICEID).isEmpty() ? text(req, IUser.DEVICEIDFROM) : text(req, IUser.DEVICEID);
		Account a = accounts.get(lower(userid));
		if (a == null || !a.password.equals(text(req, IUser.PASSWORD)))
			return error("Invalid user id or password");
		if (deviceid.isEmpty())
			return error("No device id");
		Map<String, String> device = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> p : req.getProperties("").entrySet())
			device.put(p.getKey(), p.getValue().trim());
		for (String k : new String[] { IUser.PASSWORD, "contacts", IUser.FROM, IUser.DEVICEIDFROM })
			device.remove(k);
		device.put(IUser.USERID, a.userid);
		device.put(IUser.DEVICEID, deviceid);
		device.put(IUser.FNAME, a.fname);
		device.put(IUser.LNAME, a.lname);
		device.put(INetwork.ISONLINE, "true");
		device.put(INetwork.LASTLOGINDATE, Long.toString(System.currentTimeMillis()));
		a.devices.put(lower(deviceid), device);
		sessions.add(lower(a.userid) + "#" + lower(deviceid));
		return success(state(a));
	}

	private String logout(Account me, String deviceid) {
		Map<String, String> device = me.devices.get(lower(deviceid));
		if (device != null)
			device.put(INetwork.ISONLINE, "false");
		sessions.remove(lower(me.userid) + "#" + lower(deviceid));
		return success("");
	}

	/**
	 * What a sign-in reply holds besides its status: own devices, contacts, their devices and the
	 * users asking to become contacts.
	 */
	private String state(Account me) {
		StringBuilder contacts = new StringBuilder("<contacts>");
		StringBuilder devices = new StringBuilder("<contactdevices>");
		StringBuilder pending = new StringBuilder("<pendingconnections>");
		for (Account other : accounts.values()) {
			if (other == me)
				continue;
			if (isContact(me, other)) {
				contacts.append("<contact>").append(XMLUtil.xmlTag(IUser.USERID, other.userid)).append("</contact>");
				devices.append(devicesXML(other, me));
			} else if (other.listed.contains(lower(me.userid))) {
				Map<String, String> asking = new LinkedHashMap<String, String>();
				asking.put(IUser.USERID, other.userid);
				asking.put(IUser.FNAME, other.fname);
				asking.put(IUser.LNAME, other.lname);
				pending.append("<device>").append(XMLUtil.mapToXML(asking)).append("</device>");
			}
		}
		return "<mydevices>" + devicesXML(me, me) + "</mydevices>" + contacts + "</contacts>" + devices
				+ "</contactdevices>" + pending + "</pendingconnections>";
	}

	private static boolean isContact(Account a, Account b) {
		return a.listed.contains(lower(b.userid)) && b.listed.contains(lower(a.userid));
	}

	/**
	 * The account's devices as the viewer lists them: without those the viewer removed.
	 */
	private static String devicesXML(Account a, Account viewer) {
		StringBuilder xml = new StringBuilder();
		for (Map<String, String> d : a.devices.values())
			if (!viewer.removed.contains(lower(a.userid) + "#" + lower(d.get(IUser.DEVICEID))))
				xml.append("<device>").append(XMLUtil.mapToXML(d)).append("</device>");
		return xml.toString();
	}

	private String devices(Account me, String userid) {
		Account other = accounts.get(lower(userid));
		if (other == null || (other != me && !isContact(me, other)))
			return error("No devices");
		return success("<contactdevices>" + devicesXML(other, me) + "</contactdevices>");
	}

	/**
	 * Asks for the user as a contact, or accepts the user's request; the contact's devices come
	 * once both have asked.
	 */
	private String addContact(Account me, String userid) {
		Account other = accounts.get(lower(userid));
		if (other == null)
			return error("No such user: " + userid);
		if (other == me)
			return error("You cannot add yourself");
		me.listed.add(lower(other.userid));
		me.removed.removeIf(k -> k.startsWith(lower(other.userid) + "#"));
		return success(isContact(me, other) ? "<contactdevices>" + devicesXML(other, me) + "</contactdevices>" : "");
	}

	/**
	 * Removes one device of the contact from what this user is sent, and the contact both ways
	 * when no device of it is left (or none is named).
	 */
	private String deleteContact(Account me, String userid, String deviceid) {
		Account other = accounts.get(lower(userid));
		if (other == null)
			return error("No such user: " + userid);
		if (!deviceid.isEmpty())
			me.removed.add(lower(other.userid) + "#" + lower(deviceid));
		if (deviceid.isEmpty() || devicesXML(other, me).isEmpty()) {
			me.listed.remove(lower(other.userid));
			other.listed.remove(lower(me.userid));
		}
		return success("");
	}

	/**
	 * Action "en": a space the user sent; it gets a short id for its links.
	 */
	private String registerSpace(Account me, XMLObject req) {
		String spaceid = text(req, ISpace.SPACEID);
		if (spaceid.isEmpty())
			return error("No space id");
		Map<String, String> space = spaces.get(spaceid);
		if (space == null) {
			space = new LinkedHashMap<String, String>();
			space.put("UID_SHORT", UUID.randomUUID().toString().substring(0, 8));
			spaces.put(spaceid, space);
		}
		space.put(IUser.USERID, me.userid);
		space.put(ISpace.SUBJECT, text(req, ISpace.SUBJECT));
		space.put(ISpace.TYPE, text(req, ISpace.TYPE));
		return success("<space>" + XMLUtil.xmlTag(ISpace.SPACEID, spaceid) + XMLUtil.xmlTag("UID_SHORT", space.get("UID_SHORT")) + "</space>");
	}

	/**
	 * Action "sem": the e-mail is kept, not sent (recipients, subject and the decoded body).
	 */
	private String keepMail(Account me, XMLObject req) {
		StringBuilder to = new StringBuilder();
		for (Node n : req.getNodes("/" + IUser.TO + "/" + IUser.USERID))
			to.append(n.getTextContent().trim()).append(' ');
		mails.add("From: " + me.userid + "\nTo: " + to.toString().trim() + "\nSubject: " + text(req, ISpace.SUBJECT) + "\n\n"
				+ new Base64().decodeToStr(text(req, ISpace.DESCRIPTION)) + "\n");
		return success("");
	}

	synchronized List<String> getMails() {
		return new ArrayList<String>(mails);
	}

	/**
	 * Action "ms": a space's state as a member reports it (deleted, missing files).
	 */
	private String spaceStatus(XMLObject req) {
		Map<String, String> space = spaces.get(text(req, ISpace.SPACEID));
		if (space == null)
			return error("No such space");
		space.put(ISpace.STATUS, text(req, ISpace.STATUS));
		return success("");
	}

	/**
	 * Action "ci" (proxy sign-in): a known device's user and password.
	 */
	private String contactInfo(XMLObject req) {
		Account a = accounts.get(lower(text(req, IUser.USERID)));
		if (a == null || !a.devices.containsKey(lower(text(req, IUser.DEVICEID))))
			return error("No such device");
		return success("<contact>" + XMLUtil.xmlTag(IUser.USERID, a.userid) + XMLUtil.xmlTag(IUser.DEVICEID, text(req, IUser.DEVICEID))
				+ XMLUtil.xmlTag(IUser.PASSWORD, new String(new Base64().encode(a.password.getBytes()))) + "</contact>");
	}

	private static String success(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + XMLUtil.xmlTag("status", "success") + body + "</response>";
	}

	static String error(String details) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + XMLUtil.xmlTag("status", "error")
				+ XMLUtil.xmlTag("details", details == null ? "error" : details) + "</response>";
	}
}
