package com.eldanex.drive.common.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.core.impl.EldanexServiceLite;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the program's core services for one user (EldanexServiceLite: no sign-in, no HTTP
 * server) with its share service. What the message service would send to peers or the server is recorded instead, so no
 * test leaves this machine.
 */
public final class DriveTestSession {

	/**
	 * Each call to the message service: its method name, then its arguments.
	 */
	public static final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
	private static File dir;
	private static IShareService shareService;

	public static synchronized IShareService get() throws Exception {
		if (shareService == null) {
			dir = Files.createTempDirectory("drive").toFile();
			File system = new File(dir, "system");
			File data = new File(dir, "data");
			EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + system, "DOWNLOADPATH=" + data,
					"STARTSERVER=false", "INTERNALIP=127.0.0.1", "RELAYIP=127.0.0.1", "RELAYPORT=9" });
			H2Provider database = new H2Provider();
			IService core = new EldanexServiceLite("owner@example.com", "secret", new SQLService(database),
					new GenericPlatformService(system, data));
			IMessageService messages = (IMessageService) proxy(IMessageService.class, core.getMessageService(),
					"sendMessage", "postXMLMessage", "sendEmail");
			IService service = (IService) Proxy.newProxyInstance(IService.class.getClassLoader(),
					new Class<?>[] { IService.class }, (p, m, a) -> m.getName().equals("getMessageService")
							? messages : invoke(m, core, a));
			shareService = new ShareService(service, database);
		}
		return shareService;
	}

	/**
	 * Records every call; the outbound ones are not passed on.
	 */
	private static Object proxy(Class<?> type, Object target, String... outbound) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object[] call = new Object[a == null ? 1 : a.length + 1];
			call[0] = m.getName();
			if (a != null)
				System.arraycopy(a, 0, call, 1, a.length);
			calls.add(call);
			return Arrays.asList(outbound).contains(m.getName()) ? null : invoke(m, target, a);
		});
	}

	private static Object invoke(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * A share of this user over a new folder holding the given files.
	 */
	public static Map<String, String> addShare(Map<String, String> options, String... files) throws Exception {
		File folder = new File(dir, UUID.randomUUID().toString());
		folder.mkdirs();
		for (String file : files) {
			Files.write(new File(folder, file).toPath(), file.getBytes());
		}
		options = new HashMap<String, String>(options);
		options.put(IShare.SHARE_OPTION_FOLDER, folder.getAbsolutePath());
		IShareService shares = get();
		return shares.addShare(UUID.randomUUID().toString(), shares.getCoreService().getUserService().getSelfID(),
				"Docs", "", new ArrayList<Map<String, String>>(), options, false);
	}
}
