package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * An IService for tests: the user, contacts, licence and download services are the real ones;
 * preferences live in a map, this device is "dev-self" at 127.0.0.1:1212, and the server answers
 * every action with {@link #reply}; the event service is started. Other members answer false, 0 or null.
 */
final class TestServices {
	final Map<String, String> prefs = new HashMap<>();
	final Map<String, String> posted = new LinkedHashMap<>();
	String reply;
	private final Map<String, Object> answers = new HashMap<>();
	final IService service = stub(IService.class, answers);
	final FieldValidator user = new FieldValidator(service, "me@x.example", "secret");
	final ContactsServiceImpl contacts = new ContactsServiceImpl(service);
	final LicenseServiceImpl licenses = new LicenseServiceImpl(service);
	final DownloadServiceImpl downloads = new DownloadServiceImpl(service);

	TestServices() {
		EventService.init(); // as CoreService.initServices does before the user service signs in
		answers.put("getUserService", user);
		answers.put("getContactsService", contacts);
		answers.put("getLicenseService", licenses);
		answers.put("getDownloadService", downloads);
		answers.put("getPreferencesService", stub(IPreferencesService.class, Map.of(
				"getPref", fn(a -> prefs.getOrDefault(a[0], (String) a[1])),
				"getBooleanPref", fn(a -> Boolean.parseBoolean(prefs.getOrDefault(a[0], a[1].toString()))),
				"setPref", fn(a -> prefs.put((String) a[0], (String) a[1])))));
		answers.put("getNetworkService", stub(INetworkService.class, Map.of(
				"getSelfDeviceID", "dev-self", "getSelfInternalIP", "127.0.0.1", "getSelfHttpPort", 1212)));
		answers.put("getPrivateCloudService", stub(IPrivateCloudService.class, Map.of()));
		answers.put("getSpaceService", stub(ISpaceService.class, Map.of()));
		answers.put("getMessageService", stub(IMessageService.class, Map.of(
				"postXMLMessage", fn(a -> {
					posted.put((String) a[0], (String) a[1]);
					return reply;
				}))));
	}

	private static Function<Object[], Object> fn(Function<Object[], Object> f) {
		return f;
	}

	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, Map<String, ?> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object v = answers.get(m.getName());
			if (v instanceof Function)
				return ((Function<Object[], Object>) v).apply(a);
			if (v != null)
				return v;
			Class<?> r = m.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == byte.class)
				return (byte) 0;
			if (r == int.class)
				return 0;
			if (r == long.class)
				return 0L;
			return null;
		}));
	}
}
