package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One device of a test: a CoreService on its own H2 database with the services wired as
 * initServices wires them, but without the HTTP server and the sign-in. Its device id and the
 * messages it sends are kept here (outbox rows: to, toDevice, topic, content) instead of going
 * on the wire.
 */
final class TestDevice {

	final String user, device;
	final CoreService service;
	final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

	TestDevice(Path dir, String user, String device) throws Exception {
		this.user = user;
		this.device = device;
		service = new CoreService(user, "pw", new SQLService(new H2Provider()),
				new GenericPlatformService(dir.toFile(), dir.toFile()));
		service.networkService = Stubs.of(INetworkService.class, Map.of("getSelfDeviceID", device));
		service.messageService = (IMessageService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMessageService.class }, (p, m, a) -> {
					if (m.getName().equals("sendMessage"))
						outbox.add(new String[] { (String) a[0], (String) a[1], (String) a[2], (String) a[3] });
					return null;
				});
		service.spaceService = new SpaceServiceImpl(service);
		service.licenseService = new LicenseServiceImpl(service);
		service.filesService = new FileServiceImpl(service);
		service.fileTransferService = new FileTransferServiceImpl(service);
		service.usageService = new UsageServiceImpl(service);
		service.chatService = new ChatServiceImpl(service);
		service.contactsService = new ContactsServiceImpl(service);
		service.reportService = new ReportService(service);
		service.errorsService = new PersistedErrorsService(service);
		EventService.init();
	}

	/**
	 * The last message sent on the topic, as the receiving device gets it.
	 */
	XMLObject lastSent(String topic) throws Exception {
		synchronized (outbox) {
			for (int i = outbox.size() - 1; i >= 0; i--) {
				String[] m = outbox.get(i);
				if (m[2].equals(topic))
					return new XMLObject(MessageService.createMessage(user, device, m[0], m[1], topic, m[3]));
			}
		}
		throw new AssertionError("nothing sent on topic " + topic);
	}
}
