package com.eldanex.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.stubs.CentralServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up, sign-in, sign-out and two copies talking, each copy a process of the program on
 * 127.0.0.1 against the stand-in central server.
 */
class EldanexServiceTest {

	static CentralServer server;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new CentralServer(0);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private Peer copy(String name) throws Exception {
		String base = "http://127.0.0.1:" + server.getPort();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		return new Peer("SYSTEMPATH=" + dir.resolve(name), "DOWNLOADPATH=" + dir.resolve(name + "-files"), "HTTPPORT=" + port,
				"INTERNALIP=127.0.0.1", "RELAYIP=127.0.0.1", "RELAYPORT=" + server.getPort(), "RELAYHTTPS=false",
				"SERVICEURL=" + base, "FILETRANSFERURL=" + base, "RELAYURL=" + base, "PORTCHECKURL=" + base);
	}

	private static String create(Peer p, String email, String password) throws Exception {
		return p.call("create", "Ann", "Smith", email, password, "pet", "rex");
	}

	@Test
	void createAccount() throws Exception {
		try (Peer p = copy("a")) {
			assertEquals("ok true", create(p, "new@mail.test", "secret"));
			assertEquals("error Email is invalid", create(p, "no-at-sign", "secret"));
		}
	}

	/**
	 * After a reset, refusals under another id and none, and the old password refused with the
	 * server's error, the new one signs in: the local HTTP server answers, the message
	 * poll fetches what the relay holds and the user's own database keeps what is stored.
	 */
	@Test
	void resetPasswordThenLogin() throws Exception {
		try (Peer p = copy("a")) {
			create(p, "reset@mail.test", "old-pw");
			assertEquals("ok true", p.call("reset", "reset@mail.test", "new-pw", "pet", "rex"));
			assertTrue(p.call("login", "rest@mail.test", "new-pw").startsWith("error"));
			assertFalse(dir.resolve("a/rest@mail.test").toFile().exists());
			assertTrue(p.call("login", "", "new-pw").startsWith("error"));
			assertTrue(p.call("login", "reset@mail.test", "old-pw").contains("Invalid user id or password"));

			String[] login = p.call("login", "reset@mail.test", "new-pw").split(" ");
			assertEquals("true", login[3]);
			String queue = MessageService.getContactQ("reset@mail.test", login[1]);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(IMessage.QUEUE, queue);
			NetworkService.post("http://127.0.0.1:" + server.getPort() + "/b4/x/pm", headers, MessageService.createMessage(
					"reset@mail.test", "phone", "reset@mail.test", login[1], Peer.TOPIC, "<text>polled</text>"),
					MessageService.getMessageKey(queue));
			assertEquals("proto reset@mail.test polled", p.awaitEvent("proto"));
			assertEquals("ok Desk", p.call("pref", "DEVICENAME", "Desk"));
		}
		try (Peer p = copy("a")) {
			p.call("login", "reset@mail.test", "new-pw");
			assertEquals("ok Desk", p.call("pref", "DEVICENAME"));
		}
	}

	@Test
	void logout() throws Exception {
		try (Peer p = copy("a")) {
			create(p, "out@mail.test", "pw12");
			String[] login = p.call("login", "out@mail.test", "pw12").split(" ");
			assertEquals("ok false", p.call("logout"));
			assertFalse(NetworkService.isHttpOpen("127.0.0.1", Integer.parseInt(login[2]), 2000, login[1]));
		}
	}

	/**
	 * A asks for B, B accepts; once A has signed in again both know the other's device, ping it,
	 * and A's message and chat text reach B directly over 127.0.0.1.
	 */
	@Test
	void twoCopiesTalk() throws Exception {
		try (Peer a = copy("a"); Peer b = copy("b")) {
			create(a, "a@mail.test", "pw-a");
			create(a, "b@mail.test", "pw-b");
			String deviceA = a.call("login", "a@mail.test", "pw-a").split(" ")[1];
			assertEquals("ok ", a.call("addcontact", "b@mail.test"));
			String[] loginB = b.call("login", "b@mail.test", "pw-b").split(" ");
			assertEquals("ok a@mail.test", b.call("pending"));
			b.call("addcontact", "a@mail.test");
			a.call("relogin");

			assertTrue(a.call("devices", "b@mail.test").startsWith("ok " + loginB[1] + ":" + loginB[2] + ":"));
			assertTrue(b.call("devices", "a@mail.test").startsWith("ok " + deviceA + ":"));
			await(b, "a@mail.test", deviceA + ":\\d+:true");
			b.call("ping");
			await(a, "b@mail.test", loginB[1] + ":\\d+:true");

			a.call("send", "b@mail.test", "hello");
			assertEquals("proto a@mail.test hello", b.awaitEvent("proto"));
			a.call("chat", "b@mail.test", "hi there");
			assertEquals("message hi there", b.awaitEvent("message"));
			assertEquals("ok hi there|", b.call("chats", "a@mail.test"));
		}
	}

	/**
	 * Waits until the copy sees the user's device as the pattern says (device:port:online).
	 */
	private static void await(Peer p, String user, String pattern) throws Exception {
		String devices = "";
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			devices = p.call("devices", user);
			if (devices.matches("ok " + pattern))
				return;
		}
		throw new AssertionError(user + " not seen as " + pattern + ": " + devices);
	}
}
