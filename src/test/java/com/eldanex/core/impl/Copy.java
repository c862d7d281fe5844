package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One copy of the program in its own process (settings, HTTP server and queues are statics), on
 * 127.0.0.1 with its folders under the test's folder. The test sends it commands; the copy
 * ({@link #main}) runs each through its EldanexService and answers "@ok …" or "@error …". Its log
 * goes to &lt;folder&gt;/stderr.txt.
 */
final class Copy implements AutoCloseable {

	final int port;
	private final Process process;
	private final PrintWriter in;
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

	Copy(Path dir, String name, int relayPort, String... settings) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String base = "http://127.0.0.1:" + relayPort;
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Copy.class.getName(), "SYSTEMPATH=" + dir.resolve(name),
				"DOWNLOADPATH=" + dir.resolve(name + "-files"), "HTTPPORT=" + port, "INTERNALIP=127.0.0.1",
				"RELAYIP=127.0.0.1", "RELAYPORT=" + relayPort, "RELAYHTTPS=false", "SERVICEURL=" + base,
				"FILETRANSFERURL=" + base, "RELAYURL=" + base, "PORTCHECKURL=" + base));
		cmd.addAll(List.of(settings));
		Files.createDirectories(dir.resolve(name));
		process = new ProcessBuilder(cmd).redirectError(dir.resolve(name).resolve("stderr.txt").toFile()).start();
		in = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;)
					if (line.startsWith("@"))
						replies.add(line.substring(1));
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The copy's answer to one command; an "error …" answer fails the test.
	 */
	String call(String... command) throws Exception {
		String reply = reply(command);
		if (reply == null || !reply.startsWith("ok"))
			throw new AssertionError(command[0] + ": " + reply);
		return reply.substring(2).trim();
	}

	/**
	 * The copy's answer as it comes: "ok …" or "error …".
	 */
	String reply(String... command) throws Exception {
		in.println(String.join("\t", command));
		return replies.poll(60, TimeUnit.SECONDS);
	}

	/**
	 * Asks until the answer is the expected one, for up to 30 s.
	 */
	String await(String expected, String... command) throws Exception {
		String got = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
			if ((got = call(command)).equals(expected))
				return got;
		throw new AssertionError(command[0] + ": expected " + expected + " but was " + got);
	}

	@Override
	public void close() throws Exception {
		in.println("quit");
		if (!process.waitFor(20, TimeUnit.SECONDS))
			process.destroyForcibly();
	}

	public static void main(String[] args) throws Exception {
		EldanexProperties.loadFromArgs(args);
		File dir = new File(EldanexProperties.getProperty("SYSTEMPATH"));
		EldanexService eldanex = new EldanexService(new SQLService(new H2Provider()), new GenericPlatformService(dir,
				new File(EldanexProperties.getProperty("DOWNLOADPATH"))));
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = commands.readLine()) != null && !line.equals("quit");) {
			try {
				System.out.println("@ok " + run(eldanex, line.split("\t")));
			} catch (Throwable e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				t.printStackTrace();
				System.out.println("@error " + t);
			}
		}
		eldanex.logout();
		System.exit(0);
	}

	private static String run(EldanexService eldanex, String[] c) throws Exception {
		CoreService s = (CoreService) eldanex.getService();
		switch (c[0]) {
		case "create":
			return "" + EldanexService.createAccount("Ann", "Smith", c[1], c[2], "pet", "rex");
		case "login":
			eldanex.login(c[1], c[2], false);
			if (!eldanex.isLoggedIn())
				throw new Exception(eldanex.errorMessage);
			return eldanex.getService().getNetworkService().getSelfDeviceID();
		case "set":
			EldanexProperties.setProperty(c[1], c[2]);
			return "";
		case "pref":
			return s.getPreferencesService().getPref(c[1], "");
		case "pclogin":
			eldanex.loginPCClient();
			if (!eldanex.isLoggedIn())
				throw new Exception(eldanex.errorMessage);
			return eldanex.getService().getNetworkService().getSelfDeviceID();
		case "logout":
			eldanex.logout();
			return "";
		case "contact":
			s.getContactsService().addContact(c[1], "default", true);
			return "";
		case "relogin":
			s.getUserService().login();
			return "";
		case "device":
			// user -> device:online:reachable of the user's first device
			for (Map<String, String> d : s.getContactsService().getDevicesByUserId(c[1]))
				return d.get(IUser.DEVICEID) + ":" + s.getContactsService().isOnline(c[1], d.get(IUser.DEVICEID)) + ":"
						+ s.getContactsService().isReachableIIP(c[1], d.get(IUser.DEVICEID));
			return "none";
		case "pending":
			StringBuilder users = new StringBuilder();
			for (Map<String, String> p : s.getContactsService().getPendingConnections())
				users.append(p.get(IUser.USERID)).append(' ');
			return users.toString().trim();
		case "pcserver":
			// Behind the licence check: the private-cloud server's check (isServer) is answered
			// yes in this test copy; every other licence question goes to the copy's own service.
			ILicenseService licenses = s.licenseService;
			s.licenseService = (ILicenseService) Proxy.newProxyInstance(Copy.class.getClassLoader(),
					new Class<?>[] { ILicenseService.class }, (p, m, a) -> {
						if (m.getName().equals("hasLicense")
								&& ILicense.FEATURES_LICENSE_PRIVATECLOUD.Features_PrivateCloud_Server.name().equals(a[0]))
							return true;
						try {
							return m.invoke(licenses, a);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
			s.getPreferencesService().setPref("DOMAIN", "127.0.0.1");
			return "" + s.getPrivateCloudService().isServer();
		case "member": {
			// Behind addMember's licence check (the member count): the member it then adds, and
			// the member's access file.
			Method ensure = PrivateCloudServiceImpl.class.getDeclaredMethod("ensureSpace", String.class);
			ensure.setAccessible(true);
			String account = s.getPreferencesService().getPref(IUser.ACCOUNTID, "");
			IPrivateCloudService pc = s.getPrivateCloudService();
			s.getSpaceService().addMember((String) ensure.invoke(pc, account), c[1], pc.getMemberDeviceID(account, c[1]));
			return pc.createAccessFile(account, c[1]).getPath();
		}
		case "unmember":
			s.getPrivateCloudService().removeMember(c[1]);
			return "";
		case "know":
			// a member of the same private cloud, as a contact of this device
			s.getContactsService().addMyContact(c[1], s.getPrivateCloudService().getMemberDeviceID(c[1]));
			s.getUserService().login();
			return "";
		case "usage": {
			// a finished send of the file, then the flush of its usage to the server
			File f = new File(c[1]);
			s.getFilesService().handleFileSent(new Xfer(s.getUserService().getSelfID(), s.getNetworkService().getSelfDeviceID(), "",
					"b@mail.test", "b-pc", "", "Plans", UUID.randomUUID().toString(), "f1", f, f.length(), 0,
					IFile.FILE_STATUS_SENT, false, 0), f);
			s.getFilesService().flushUsageBuffer();
			return "";
		}
		case "action":
			return s.getMessageService().postXMLMessage(c[1], c[2]).replaceAll("\\s+", " ");
		case "share": {
			// Behind addSpaceMessage's licence check (validateCanSendFiles): what runs once it
			// has passed, for the user's devices.
			List<File> files = new ArrayList<File>();
			for (String f : Arrays.copyOfRange(c, 2, c.length))
				files.add(new File(f));
			List<Map<String, String>> info = FileService.getFilesInfo(s.getUserService().getSelfID(), files);
			List<Map<String, String>> devices = s.getContactsService().getDevicesByUserId(c[1]);
			String spaceid = UUID.randomUUID().toString();
			s.getSpaceService().addSpace(spaceid, spaceid, s.getUserService().getSelfID(), "Plans", "two files",
					devices, info, new HashMap<String, String>(), ISpace.SPACE_TYPE_SENT, System.currentTimeMillis(), true, true);
			for (Map<String, String> d : devices)
				TransferQueue.sendUpdatesForDevice(s, d.get(IUser.USERID), d.get(IUser.DEVICEID));
			StringBuilder ids = new StringBuilder(spaceid);
			for (Map<String, String> f : info)
				ids.append(' ').append(f.get(IFile.FILEID));
			return ids.toString();
		}
		case "message": {
			// New > Message to the address typed in To (device "default"), behind the licence check
			Map<String, String> to = new HashMap<String, String>(Map.of(IUser.USERID, c[1], IUser.DEVICEID, "default"));
			return s.getSpaceService().addSpaceMessage("Typed", "typed", List.of(to), new ArrayList<Map<String, String>>(),
					new HashMap<String, String>()).get(ISpace.SPACEID);
		}
		case "space":
			// spaceid -> description|file:status|…
			StringBuilder space = new StringBuilder(String.valueOf(s.getSpaceService().getSpaceById(c[1]).get(ISpace.DESCRIPTION)));
			for (Map<String, String> f : s.getFilesService().getFiles(c[1], IFile.FILENAME, true))
				space.append('|').append(f.get(IFile.FILENAME)).append(':').append(f.get(IFile.STATUS));
			return space.toString();
		case "uri":
			return s.getFilesService().getFile(c[1], c[2]).get(IFile.URI);
		case "pull":
			// Behind the receive check (FileTransferServiceImpl.receive): the pulls it starts.
			Method pull = FileTransferServiceImpl.class.getDeclaredMethod("pullPendingReceives", int.class, String.class, String.class);
			pull.setAccessible(true);
			pull.invoke(s.getFileTransferService(), 1, c[1], c[2]);
			pull.invoke(s.getFileTransferService(), 0, c[1], c[2]);
			return "";
		case "logs":
			// spaceid status -> size of each logged transfer
			StringBuilder sizes = new StringBuilder();
			for (Map<String, String> l : s.getFilesService().getXferLogs(c[1], Byte.parseByte(c[2]), null, null, null))
				sizes.append(l.get(IFile.SIZE)).append(' ');
			return sizes.toString().trim();
		case "usagevalue":
			// a usage's value, as the server is sent it
			return "" + s.getUsageService().getUsage(c[1]);
		case "sent":
			return "" + s.getSpaceService().isSpaceSent(c[1], c[2], c[3]);
		case "licensed": {
			// Behind every licence check (the job is licensed): each licence question is answered yes,
			// but for the private-cloud server's, which would make the copy a server (pcserver).
			ILicenseService own = s.licenseService;
			String server = ILicense.FEATURES_LICENSE_PRIVATECLOUD.Features_PrivateCloud_Server.name();
			s.licenseService = (ILicenseService) Proxy.newProxyInstance(Copy.class.getClassLoader(),
					new Class<?>[] { ILicenseService.class }, (p, m, a) -> m.getReturnType() == boolean.class ? a == null || !server.equals(a[0])
							: m.getReturnType() == int.class ? 100 : m.getReturnType() == long.class ? Long.MAX_VALUE : m.invoke(own, a));
			return "";
		}
		case "rule": {
			// user folder -> spaceid of a new two-way rule, deleted files removed, for the user's devices
			Map<String, String> options = new HashMap<String, String>(Map.of(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, c[2],
					ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY, "true", ISpace.SPACE_OPTION_SYNC_SYNCDELETES, "true"));
			s.getSyncService().addRule(s.getUserService().getSelfID(), "Photos", s.getContactsService().getDevicesByUserId(c[1]), options);
			return s.getSyncService().getSyncSpaceId(options.get("UID"), "Photos");
		}
		case "sync":
			// the sync view's Sync Now
			s.getSyncService().processRule(c[1], true);
			return "";
		default:
			throw new Exception("unknown command " + c[0]);
		}
	}
}
