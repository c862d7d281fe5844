package com.eldanex.core.service;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.util.NumberUtil;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One copy of the program in its own process (the program keeps its settings, HTTP server and
 * queues in statics, so two copies need two JVMs). The test side starts it with the copy's
 * settings and sends it commands; the copy ({@link #main}) runs each through EldanexService and
 * answers "@ok …" or "@error …"; what reaches it on its own is written as "!proto …" (a message
 * on topic {@link #TOPIC}) or "!message …" (EVENT.MESSAGE).
 */
final class Peer implements AutoCloseable {

	static final String TOPIC = "9901";

	private final Process process;
	private final PrintWriter in;
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	final List<String> events = new ArrayList<String>();

	Peer(String... settings) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Peer.class.getName()));
		cmd.addAll(List.of(settings));
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		in = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) {
					if (line.startsWith("@"))
						replies.add(line.substring(1));
					else if (line.startsWith("!"))
						synchronized (events) {
							events.add(line.substring(1));
						}
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The copy's answer to one command: "ok …" or "error …".
	 */
	String call(String... command) throws Exception {
		in.println(String.join("\t", command));
		String reply = replies.poll(60, TimeUnit.SECONDS);
		if (reply == null)
			throw new AssertionError("no answer to " + command[0]);
		return reply;
	}

	/**
	 * Waits up to 30 s for an event line that starts with the prefix.
	 */
	String awaitEvent(String prefix) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			synchronized (events) {
				for (String e : events)
					if (e.startsWith(prefix))
						return e;
			}
		}
		throw new AssertionError("no event " + prefix + " in " + events);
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
		EldanexService eldanex = new EldanexService(new SQLService(new H2Provider()), new GenericPlatformService(dir, dir));
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = commands.readLine()) != null && !line.equals("quit");) {
			String[] c = line.split("\t");
			try {
				System.out.println("@ok " + run(eldanex, c));
			} catch (Throwable e) {
				System.out.println("@error " + e.getMessage());
			}
		}
		eldanex.logout();
		System.exit(0);
	}

	private static String run(EldanexService eldanex, String[] c) throws Exception {
		IService s = eldanex.getService();
		switch (c[0]) {
		case "create":
			return "" + EldanexService.createAccount(c[1], c[2], c[3], c[4], c[5], c[6]);
		case "reset":
			return "" + EldanexService.resetPassword(c[1], c[2], c[3], c[4], false);
		case "login":
			eldanex.login(c[1], c[2], false);
			if (!eldanex.isLoggedIn())
				throw new Exception(eldanex.errorMessage);
			s = eldanex.getService();
			s.getMessageService().setProtocolHandler(TOPIC, new IProtocol() {
				public void handleMessage(String from, String device, String topic, XMLObject m) {
					System.out.println("!proto " + from + " " + m.getNodeText("/content/text"));
				}

				public void init() {
				}

				public void close() {
				}
			});
			EventService.subscribe(IEvent.EVENT.MESSAGE, (ICallback<IEvent.EVENT, Map<String, String>>) (e, m) -> System.out.println("!message " + m.get(IMessage.DESCRIPTION)));
			return s.getNetworkService().getSelfDeviceID() + " " + s.getNetworkService().getSelfHttpPort() + " "
					+ NetworkService.isHttpOpen("127.0.0.1", s.getNetworkService().getSelfHttpPort(), 5000, s.getNetworkService().getSelfDeviceID());
		case "logout":
			eldanex.logout();
			return "" + eldanex.isLoggedIn();
		case "addcontact":
			s.getContactsService().addContact(c[1], "default", true);
			return "";
		case "pending":
			StringBuilder users = new StringBuilder();
			for (Map<String, String> p : s.getContactsService().getPendingConnections())
				users.append(p.get(IUser.USERID)).append(' ');
			return users.toString().trim();
		case "relogin":
			s.getUserService().login();
			return "";
		case "pref":
			// stored through the signed-in service (when a value is given), then read back from its database
			if (c.length > 2)
				s.getPreferencesService().setPref(c[1], c[2]);
			return s.getPreferencesService().getPref(c[1], "");
		case "ping":
			s.getContactsService().pingAllContacts();
			return "";
		case "devices":
			StringBuilder devices = new StringBuilder();
			for (Map<String, String> d : s.getContactsService().getDevicesByUserId(c[1]))
				devices.append(d.get(IUser.DEVICEID)).append(':').append(d.get("HTTPPORT")).append(':')
						.append(s.getContactsService().isOnline(c[1], d.get(IUser.DEVICEID))).append(' ');
			return devices.toString().trim();
		case "send":
			for (Map<String, String> d : s.getContactsService().getDevicesByUserId(c[1]))
				s.getMessageService().sendMessage(c[1], d.get(IUser.DEVICEID), TOPIC, "<text>" + c[2] + "</text>");
			return "";
		case "chat":
			for (Map<String, String> d : s.getContactsService().getDevicesByUserId(c[1])) {
				String spaceid = s.getChatService().addPrivateChat(c[1], d.get(IUser.DEVICEID)).get("SPACEID");
				s.getChatService().addMessage(new ChatMessage(spaceid, new NumberUtil().getUniqueId(), s.getUserService().getSelfID(),
						s.getNetworkService().getSelfDeviceID(), c[2], IMessage.FLOW_OUT, null, null, System.currentTimeMillis()));
			}
			return "";
		case "chats":
			StringBuilder texts = new StringBuilder();
			for (Map<String, String> d : s.getContactsService().getDevicesByUserId(c[1])) {
				String spaceid = s.getChatService().getSpaceIdForContact(c[1], d.get(IUser.DEVICEID));
				for (Map<String, String> m : s.getChatService().getMessages(spaceid, null, true, 100).next())
					texts.append(m.get(IMessage.DESCRIPTION)).append('|');
			}
			return texts.toString();
		default:
			throw new Exception("unknown command " + c[0]);
		}
	}
}
