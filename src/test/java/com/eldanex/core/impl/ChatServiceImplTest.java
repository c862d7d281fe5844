package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatServiceImplTest {

	@TempDir
	Path dir;

	TestDevice ann, bob;
	String chat;
	BlockingQueue<Object> published = new LinkedBlockingQueue<Object>();

	@BeforeEach
	void aGroupOfAnnBobAndCid() throws Exception {
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString(), "INTERNALIP", "127.0.0.1"));
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		ann = new TestDevice(dir, "ann@example.com", "ann-pc");
		bob = new TestDevice(dir, "bob@example.com", "bob-pc");
		EventService.subscribe(IEvent.EVENT.MESSAGE, (ICallback<Object, Object>) (event, data) -> published.add(data));
		// the group as addGroupChat makes it once its licence check has passed
		chat = UUID.randomUUID().toString();
		Map<String, String> options = new HashMap<String, String>();
		options.put(IMessage.ISGROUPCHAT, "true");
		ann.service.getSpaceService().addSpace(null, chat, ann.user, "Team", "", List.of(UpdatesSentHandlerTest.device(bob),
				UpdatesSentHandlerTest.device("cid@example.com", "cid-pc")), new LinkedList<Map<String, String>>(), options,
				ISpace.SPACE_TYPE_CONVERSATION, System.currentTimeMillis(), false, false);
	}

	/**
	 * ann pushes her pending messages to bob, and bob handles the MSG_CHAT. Both devices share this
	 * JVM's preferences, where the message store marks the chats whose table it has made, so the
	 * mark of ann's table is taken away first.
	 */
	private void deliverToBob() throws Exception {
		ann.service.getChatService().pushPendingMessages(bob.user, bob.device);
		PreferencesService.setPref("smt-" + chat, "false");
		new ChatHandler(bob.service, ann.lastSent(IMessage.MSG_CHAT));
	}

	@Test
	void groupMessageWaitsForEachMemberDeviceUntilItHasIt() throws Exception {
		ann.service.getChatService().addMessage(new ChatMessage(chat, 11L, ann.user, ann.device, "hello team",
				IMessage.FLOW_OUT, null, null, System.currentTimeMillis()));
		assertFalse(ann.service.getChatService().isMessageSent(chat, 11L, bob.user, bob.device));
		assertFalse(ann.service.getChatService().isMessageSent(chat, 11L, "cid@example.com", "cid-pc"));

		deliverToBob();

		Map<?, ?> event = (Map<?, ?>) published.poll(10, TimeUnit.SECONDS);
		assertEquals("11", event.get(IMessage.MESGID));
		Map<String, String> stored = bob.service.getChatService().getMessages(chat, IMessage.CREATED, false, 10).next().get(0);
		assertEquals("hello team", stored.get(IMessage.DESCRIPTION));
		assertEquals(Byte.toString(IMessage.FLOW_IN), stored.get(IMessage.FLOW));
		assertEquals(ann.user, stored.get(IUser.USERID));
		assertTrue(bob.service.getChatService().isGroupChat(chat));
		assertEquals(2, bob.service.getChatService().getMembers(chat).size());

		// ann's side of MSG_CHAT_READ, read as ProtocolHandler.handleChatRead reads it
		XMLObject read = bob.lastSent(IMessage.MSG_CHAT_READ);
		ann.service.getChatService().setMessageSent(read.getNodeText("/content/" + ISpace.SPACEID),
				Long.parseLong(read.getNodeText("/content/" + IMessage.MESGID)), bob.user, bob.device);
		assertTrue(ann.service.getChatService().isMessageSent(chat, 11L, bob.user, bob.device));
		assertFalse(ann.service.getChatService().isMessageSent(chat, 11L, "cid@example.com", "cid-pc"));
		assertFalse(ann.service.getChatService().isMessageSent(chat, 11L));
	}

	@Test
	void aReceivedMessageGetsItsFileWhenTheFileArrives() throws Exception {
		// the files of each MESSAGE's message as its subscribers find them
		BlockingQueue<List<?>> filesAtEvent = new LinkedBlockingQueue<List<?>>();
		ICallback<Object, Object> files = (event, data) -> filesAtEvent.add(bob.service.getChatService()
				.getFiles(Long.parseLong((String) ((Map<?, ?>) data).get(IMessage.MESGID))));
		EventService.subscribe(IEvent.EVENT.MESSAGE, files);
		File photo = Files.writeString(dir.resolve("photo.png"), "not really a picture").toFile();
		ann.service.getChatService().addMessage(new ChatMessage(chat, 12L, ann.user, ann.device, "see this",
				IMessage.FLOW_OUT, photo, "0e7c5a2b-8a38-4b8e-9d55-0b6f7d3e1f20", System.currentTimeMillis()));
		deliverToBob();
		assertTrue(bob.service.getChatService().getFiles(12L).isEmpty());
		// any MESSAGE published so far has reached its subscribers before the file arrives
		while (EventService.getPendingCount() > 0)
			Thread.sleep(10);

		// what FileServiceImpl does once the file of a conversation has been received
		bob.service.getChatService().updateFileLocation(chat, "0e7c5a2b-8a38-4b8e-9d55-0b6f7d3e1f20", "/received/photo.png");

		Map<?, ?> file = (Map<?, ?>) bob.service.getChatService().getFiles(12L).get(0);
		assertEquals("/received/photo.png", file.get(IFile.URI));
		assertEquals(1, filesAtEvent.poll(10, TimeUnit.SECONDS).size());
		EventService.unSubscribe(IEvent.EVENT.MESSAGE, files);
	}
}
