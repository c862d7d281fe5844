package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.eldanex.base.token.PeerToken;
import com.eldanex.base.xml.XMLObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageServiceTest {

	private static String tryDecrypt(byte[] bytes, String key) {
		try {
			return EncryptionService.deCrypt(bytes, key);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void messageEncryptedWithItsQueueKeyDecryptsToTheSameEnvelope() throws Exception {
		String queue = MessageService.getContactQ("bob", "dev2");
		assertEquals(PeerToken.encode("bob", "dev2"), queue);
		String message = MessageService.createMessage("alice", "dev1", "bob", "dev2", IMessage.MSG_CHAT,
				"<SPACEID>s1</SPACEID>", Map.of(INetwork.RELAYIP, "127.0.0.1"));

		byte[] sent = EncryptionService.enCrypt(message, MessageService.getMessageKey(queue));
		String read = EncryptionService.deCrypt(sent, MessageService.getMessageKey(queue));

		assertEquals(message, read);
		XMLObject xo = new XMLObject(read);
		assertEquals("alice", xo.getNodeText("/" + IUser.FROM));
		assertEquals("dev1", xo.getNodeText("/" + IUser.DEVICEIDFROM));
		assertEquals("dev2", xo.getNodeText("/" + IUser.DEVICEIDTO));
		assertEquals(IMessage.MSG_CHAT, xo.getNodeText("/" + IMessage.TOPIC));
		assertEquals("s1", xo.getNodeText("/content/SPACEID"));
		assertEquals("127.0.0.1", xo.getProperties("/msgheaders").get(INetwork.RELAYIP));
		Long.parseLong(xo.getNodeText("/" + IMessage.CREATED));

		String otherKey = MessageService.getMessageKey(MessageService.getContactQ("carol", "dev3"));
		assertNotEquals(message, tryDecrypt(sent, otherKey));
	}
}
