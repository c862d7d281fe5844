package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.util.ErrorException;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldValidatorTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void settings() throws Exception {
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1" });
	}

	static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>success</status>"
			+ "<mydevices><device><USERID>me@x.example</USERID><DEVICEID>dev-self</DEVICEID></device></mydevices>"
			+ "<contacts><contact><USERID>ann@x.example</USERID></contact></contacts><contactdevices>"
			+ "<device><USERID>ann@x.example</USERID><DEVICEID>ann-1</DEVICEID><FNAME>Ann</FNAME><LNAME>Lee</LNAME>"
			+ "<INTERNALIP>127.0.0.1</INTERNALIP><HTTPPORT>1313</HTTPPORT><IS_IIP_REACHABLE>true</IS_IIP_REACHABLE>"
			+ "<ISONLINE>true</ISONLINE></device>"
			+ "<device><USERID>ann@x.example</USERID><DEVICEID>ann-2</DEVICEID><RELAYIP>127.0.0.1</RELAYIP>"
			+ "<RELAYPORT>9090</RELAYPORT><RELAYPROTOCOL>http://</RELAYPROTOCOL></device>"
			+ "<device><USERID>bob@x.example</USERID><DEVICEID>bob-1</DEVICEID></device></contactdevices>"
			+ "<preferences><RELAYIP>127.0.0.1</RELAYIP><RELAYPORT>8080</RELAYPORT><RELAYHTTPS>false</RELAYHTTPS></preferences>"
			+ "</response>";

	@Test
	void signInReplyGivesDevicePropertiesAndTheRouteToEachDevice() throws Exception {
		TestServices s = new TestServices();
		s.reply = REPLY;
		s.user.loginBasic();

		String request = s.posted.get("l");
		assertTrue(request.contains("<PASSWORD><![CDATA[secret]]></PASSWORD>") && request.contains("<DEVICEID><![CDATA[dev-self]]>"), request);
		assertTrue(s.user.allowTransfers());
		assertEquals("8080", s.prefs.get("RELAYPORT"));

		assertEquals("Ann Lee", s.contacts.getFullName("ann@x.example"));
		assertTrue(s.contacts.isOnline("ann@x.example", "ann-1"));
		assertEquals(1313, s.contacts.getDevicePort("ann@x.example", "ann-1"));
		assertTrue(s.contacts.isContactConnected("bob@x.example"));
		assertFalse(s.contacts.isContactConnected("eve@x.example"));
		assertEquals(3, s.contacts.getMyContacts().size());

		// reachable on its internal address: fetched directly
		assertEquals("http://127.0.0.1:1313/b4/rdx", new PeerEndpoint(s.service, "ann@x.example", "ann-1").getReceiveURLSelfGet());
		// its own relay
		PeerEndpoint relayed = new PeerEndpoint(s.service, "ann@x.example", "ann-2");
		assertEquals("http://127.0.0.1:9090/b4/rfx", relayed.getReceiveURLSelfGet());
		assertEquals("http://127.0.0.1:9090/b4/sfx", relayed.getReceiveURLPeerSend());
		// no relay of its own: the user's relay from the reply's preferences
		assertEquals("http://127.0.0.1:8080/b4/rfx", new PeerEndpoint(s.service, "bob@x.example", "bob-1").getReceiveURLSelfGet());
	}

	/**
	 * A request from the sign-in reply is counted and named by its sender's name; accepting it
	 * drops it from the count and publishes the changes that the count and the chats side panel
	 * are refreshed on; deleting the contact publishes the panel's again.
	 */
	@Test
	void acceptedRequestLeavesThePendingCount() throws Exception {
		BlockingQueue<IEvent.EVENT> events = new LinkedBlockingQueue<IEvent.EVENT>();
		BlockingQueue<IEvent.EVENT> contactChanges = new LinkedBlockingQueue<IEvent.EVENT>();
		TestServices s = new TestServices();
		EventService.subscribe(IEvent.EVENT.PENDINGCONNECTION, (ICallback<IEvent.EVENT, Object>) (e, m) -> events.add(e));
		EventService.subscribe(IEvent.EVENT.CONTACTSTATUSCHANGED, (ICallback<IEvent.EVENT, Object>) (e, m) -> contactChanges.add(e));
		s.reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>success</status><pendingconnections>"
				+ "<device><USERID>cid@x.example</USERID><FNAME>Cid</FNAME><LNAME>Ray</LNAME></device></pendingconnections></response>";
		s.user.loginBasic();
		assertNotNull(events.poll(10, TimeUnit.SECONDS));
		Map<String, String> request = s.contacts.getPendingConnections().iterator().next();
		assertEquals("Cid Ray wants to add you as a contact.", s.contacts.getPendingConnectionMessage(request));

		s.reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>success</status></response>";
		s.contacts.addContact("cid@x.example", "default", false);
		assertTrue(s.contacts.getPendingConnections().isEmpty());
		assertNotNull(events.poll(10, TimeUnit.SECONDS));
		assertNotNull(contactChanges.poll(10, TimeUnit.SECONDS));

		s.contacts.deleteContact("cid@x.example", "cid-1");
		assertNotNull(contactChanges.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void refusedSignInFailsToAuthenticateAndAllowsNoTransfers() {
		TestServices s = new TestServices();
		s.reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>error</status><details>invalid password</details></response>";
		ErrorException e = assertThrows(ErrorException.class, s.user::loginBasic);
		assertEquals(IErrors.CODE.FAILED_TO_AUTHENTICATE, e.errorCode);
		assertFalse(s.user.allowTransfers());
	}
}
