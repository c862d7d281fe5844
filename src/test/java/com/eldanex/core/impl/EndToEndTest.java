package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IUsage;
import com.eldanex.stubs.CentralServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copies of the program, each in its own process on 127.0.0.1, signed in to the stand-in central
 * server: files between two devices, the relay role, the private cloud and usage.
 */
class EndToEndTest {

	CentralServer server;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString()));
		server = new CentralServer(0);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private Copy copy(String name, String... settings) throws Exception {
		return new Copy(dir, name, server.getPort(), settings);
	}

	/**
	 * Makes the two copies' users contacts, each seeing the other's device online and reachable;
	 * returns the two device ids.
	 */
	private static String[] contacts(Copy a, Copy b) throws Exception {
		a.call("create", "a@mail.test", "pw-a");
		a.call("create", "b@mail.test", "pw-b");
		String deviceA = a.call("login", "a@mail.test", "pw-a");
		a.call("contact", "b@mail.test");
		String deviceB = b.call("login", "b@mail.test", "pw-b");
		b.call("contact", "a@mail.test");
		a.call("relogin");
		a.await(deviceB + ":true:true", "device", "b@mail.test");
		b.await(deviceA + ":true:true", "device", "a@mail.test");
		return new String[] { deviceA, deviceB };
	}

	/**
	 * A shares two files with B; B learns of them from A's updates, pulls them from A's server
	 * (the second resumes from the half a cut transfer left) into the folder its layout setting
	 * names; both transfer logs record them and A's space counts as delivered on B's
	 * acknowledgement, each file counted once as sent. A message to B's typed address reaches B
	 * at once.
	 */
	@Test
	void filesReachTheOtherDeviceWhole() throws Exception {
		byte[] plan = "meeting at ten".getBytes();
		byte[] big = new byte[3 << 20];
		new Random(5).nextBytes(big);
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.write(src.resolve("plan.txt"), plan);
		Files.write(src.resolve("big.bin"), big);
		try (Copy a = copy("a"); Copy b = copy("b", "DOWNLOAD_FOLDER_INC_SELFID=false", "DOWNLOAD_FOLDER_ALGO=1")) {
			String[] devices = contacts(a, b);
			// a message to the address typed in To goes out at once, as to a picked device
			a.call("licensed");
			b.await("typed", "space", a.call("message", "b@mail.test"));
			// A serves its files as a private-cloud server, which the sender's licence size check
			// lets through (behind the server's own check)
			assertEquals("true", a.call("pcserver"));
			String[] shared = a.call("share", "b@mail.test", src.resolve("plan.txt").toString(), src.resolve("big.bin").toString()).split(" ");

			byte waiting = IFile.FILE_STATUS_PENDING_RECEIVE, received = IFile.FILE_STATUS_RECEIVED;
			b.await("two files|big.bin:" + waiting + "|plan.txt:" + waiting, "space", shared[0]);
			Path folder = dir.resolve("b-files").resolve("a@mail.test").resolve("Plans");
			assertEquals(folder.resolve("big.bin").toString(), b.call("uri", shared[0], shared[2]));
			// what a transfer cut off half-way leaves
			Files.write(folder.resolve("big.bin.part"), Arrays.copyOf(big, big.length / 2));

			b.call("pull", "a@mail.test", devices[0]);

			assertArrayEquals(plan, Files.readAllBytes(folder.resolve("plan.txt")));
			assertArrayEquals(big, Files.readAllBytes(folder.resolve("big.bin")));
			assertEquals("two files|big.bin:" + received + "|plan.txt:" + received, b.call("space", shared[0]));
			assertEquals(Set.of(plan.length + "", big.length / 2 + ""), Set.of(b.call("logs", shared[0], "" + received).split(" ")));
			a.await("true", "sent", shared[0], "b@mail.test", devices[1]);
			assertEquals(2, a.call("logs", shared[0], "" + IFile.FILE_STATUS_SENT).split(" ").length);
			a.await("2.0", "usagevalue", IUsage.USAGE.FILES_SENT_COUNT.name());
		}
	}

	/**
	 * B signs in while A is away, so B reaches A through the relay: B has A push the files to the
	 * stand-in's /b4/sfx and fetches them from its /b4/rfx, and both arrive whole.
	 */
	@Test
	void filesReachAContactSignedInBeforeTheSenderThroughTheRelay() throws Exception {
		byte[] big = new byte[1 << 20];
		new Random(3).nextBytes(big);
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.write(src.resolve("big.bin"), big);
		Files.writeString(src.resolve("plan.txt"), "plan");
		try (Copy a = copy("a"); Copy b = copy("b", "DOWNLOAD_FOLDER_INC_SELFID=false", "DOWNLOAD_FOLDER_ALGO=4")) {
			String deviceA = contacts(a, b)[0];
			a.call("logout");
			b.call("relogin");
			b.await(deviceA + ":false:false", "device", "a@mail.test");
			a.call("login", "a@mail.test", "pw-a");
			a.call("licensed");
			b.call("licensed");
			String spaceid = a.call("share", "b@mail.test", src.resolve("big.bin").toString(), src.resolve("plan.txt").toString()).split(" ")[0];

			byte received = IFile.FILE_STATUS_RECEIVED;
			b.await("two files|big.bin:" + received + "|plan.txt:" + received, "space", spaceid);
			assertArrayEquals(big, Files.readAllBytes(dir.resolve("b-files").resolve("Plans").resolve("big.bin")));
			assertEquals("plan", Files.readString(dir.resolve("b-files").resolve("Plans").resolve("plan.txt")));
		}
	}

	/**
	 * A two-way rule that removes deleted files: what B deletes from and adds to its copy of A's
	 * folder is removed from and sent to A when B syncs.
	 */
	@Test
	void twoWaySyncBringsTheReceiversChangesToTheOwner() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("sync"));
		for (String name : new String[] { "one", "two", "three" })
			Files.writeString(folder.resolve(name + ".txt"), name);
		try (Copy a = copy("a"); Copy b = copy("b", "DOWNLOAD_FOLDER_INC_SELFID=false", "DOWNLOAD_FOLDER_ALGO=4")) {
			contacts(a, b);
			a.call("licensed");
			b.call("licensed");
			String spaceid = a.call("rule", "b@mail.test", folder.toString());
			byte received = IFile.FILE_STATUS_RECEIVED, sent = IFile.FILE_STATUS_SENT;
			a.await("|one.txt:" + sent + "|three.txt:" + sent + "|two.txt:" + sent, "space", spaceid);
			Path copyB = dir.resolve("b-files").resolve("Photos");
			Files.delete(copyB.resolve("two.txt"));
			Path four = Files.writeString(copyB.resolve("four.txt"), "four");

			b.call("sync", spaceid);

			a.await("|four.txt:" + received + "|one.txt:" + sent + "|three.txt:" + sent, "space", spaceid);
			assertFalse(Files.exists(folder.resolve("two.txt")));
			assertEquals(folder.resolve("four.txt").toString(), a.call("uri", spaceid, FileService.getFILEID(four.toFile(), "four.txt")));
			assertEquals("four", Files.readString(folder.resolve("four.txt")));
		}
	}

	/**
	 * A private-cloud server writes a member's access file; a copy started with a missing file,
	 * then refused a broken one and a removed member's, signs in from the file its pcfile setting
	 * names (as its start does) against the server, on its own database, and the server answers its
	 * sign-in, devices and sign-out.
	 */
	@Test
	void memberSignsInToPrivateCloudFromAccessFile() throws Exception {
		try (Copy server = copy("s")) {
			server.call("create", "s@mail.test", "pw-s");
			server.call("login", "s@mail.test", "pw-s");
			assertEquals("true", server.call("pcserver"));
			String file = server.call("member", "c@mail.test"), removed = server.call("member", "o@mail.test");
			server.call("unmember", "o@mail.test");
			Path broken = Files.writeString(dir.resolve("broken.pc"), "not an access file");
			try (Copy c = copy("c", "pcfile=" + dir.resolve("missing.pc"), "RELAYPORT=" + server.port)) {
				assertTrue(c.reply("pclogin").startsWith("error PC_FILE_NOT_FOUND"));
				c.call("set", "pcfile", broken.toString());
				assertTrue(c.reply("pclogin").startsWith("error PC_FILE_INVALID"));
				c.call("set", "pcfile", removed);
				assertTrue(c.reply("pclogin").startsWith("error FAILED_TO_AUTHENTICATE"));
				assertFalse(Files.readString(dir.resolve("c").resolve("eldanex.properties")).contains("DEVICEID"));
				c.call("set", "pcfile", file);
				String device = c.call("pclogin");
				assertTrue(Files.exists(dir.resolve("c").resolve("c@mail.test")));

				server.await(device + ":true:false", "device", "c@mail.test");
				String devices = c.call("action", "gd", "<USERID>c@mail.test</USERID>");
				assertTrue(devices.contains("<status>success</status>") && devices.contains(device), devices);
				// the member is told the server's account, but not its password
				assertEquals("s@mail.test", c.call("pref", "SERVER_USERID"));
				assertEquals("", c.call("pref", "SERVER_PASSWORD"));
				c.call("logout");
				server.await(device + ":false:false", "device", "c@mail.test");
			}
		}
	}

	/**
	 * Two members of a private cloud that cannot reach each other: the server, as their relay,
	 * keeps A's updates in B's queue until B's long poll takes them, and joins A's push of the
	 * file with B's fetch.
	 */
	@Test
	void relayCarriesMessagesAndJoinsPushWithFetch() throws Exception {
		byte[] big = new byte[1 << 20];
		new Random(7).nextBytes(big);
		Path src = Files.write(Files.createDirectories(dir.resolve("src")).resolve("big.bin"), big);
		try (Copy relay = copy("r")) {
			relay.call("create", "r@mail.test", "pw-r");
			relay.call("login", "r@mail.test", "pw-r");
			relay.call("pcserver");
			String fileA = relay.call("member", "a@mail.test"), fileB = relay.call("member", "b@mail.test");
			String port = "RELAYPORT=" + relay.port;
			try (Copy a = copy("a", "pcfile=" + fileA, port, "STARTSERVER=false");
					Copy b = copy("b", "pcfile=" + fileB, port, "STARTSERVER=false", "DOWNLOAD_FOLDER_INC_SELFID=false", "DOWNLOAD_FOLDER_ALGO=4")) {
				String deviceA = a.call("pclogin"), deviceB = b.call("pclogin");
				a.call("know", "b@mail.test");
				b.call("know", "a@mail.test");
				a.await(deviceB + ":true:false", "device", "b@mail.test");
				b.await(deviceA + ":true:false", "device", "a@mail.test");

				String spaceid = a.call("share", "b@mail.test", src.toString()).split(" ")[0];
				b.await("two files|big.bin:" + IFile.FILE_STATUS_PENDING_RECEIVE, "space", spaceid);
				b.call("pull", "a@mail.test", deviceA);

				assertArrayEquals(big, Files.readAllBytes(dir.resolve("b-files").resolve("Plans").resolve("big.bin")));
			}
		}
	}

	/**
	 * Two endpoints of a private-cloud server, signed in to it as guests: a space E shares with F
	 * reaches F through the server's queue for the device id the server gave F.
	 */
	@Test
	void endpointsReachEachOtherThroughTheirServer() throws Exception {
		Path src = Files.writeString(dir.resolve("plan.txt"), "plan");
		try (Copy server = copy("s")) {
			server.call("create", "s@mail.test", "pw-s");
			server.call("login", "s@mail.test", "pw-s");
			server.call("pcserver");
			String[] endpoint = { "RELAYPORT=" + server.port, "ISPRIVATECLOUD_ENDPOINT=true", "STARTSERVER=false" };
			try (Copy e = copy("e", endpoint); Copy f = copy("f", endpoint)) {
				f.call("login", "f@mail.test", "pw-f");
				e.call("login", "e@mail.test", "pw-e");
				f.call("relogin");
				String spaceid = e.call("share", "f@mail.test", src.toString()).split(" ")[0];
				f.await("two files|plan.txt:" + IFile.FILE_STATUS_PENDING_RECEIVE, "space", spaceid);
			}
		}
	}

	/**
	 * A finished send's usage goes to the server (action u), and what the reply holds is taken
	 * in: here a contact request made since the sign-in.
	 */
	@Test
	void usageIsFlushedAndTheReplyApplied() throws Exception {
		Path notes = Files.writeString(dir.resolve("notes.txt"), "notes");
		try (Copy a = copy("a"); Copy c = copy("c")) {
			a.call("create", "a@mail.test", "pw-a");
			a.call("create", "c@mail.test", "pw-c");
			a.call("login", "a@mail.test", "pw-a");
			c.call("login", "c@mail.test", "pw-c");
			c.call("contact", "a@mail.test");
			assertEquals("", a.call("pending"));

			a.call("usage", notes.toString());
			a.await("c@mail.test", "pending");
		}
	}
}
