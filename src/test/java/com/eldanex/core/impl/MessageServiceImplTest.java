package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IService;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageServiceImplTest
{
	@Test
	void privateCloudServerHandsAQueuedMessageToItsClientDecrypted() throws Exception
	{
		// behind the licence check: this copy acts as a private cloud server
		IService service = Stubs.of(IService.class, Map.of("getPrivateCloudService",
				Stubs.of(IPrivateCloudService.class, Map.of("isServer", true))));
		String queue = MessageService.getContactQ("bob@example.com", "bob-pc");
		String xml = MessageService.createMessage("alice@example.com", "alice-pc", "bob@example.com", "bob-pc", "8", "<x>hi</x>");
		MessageQ.getInstance().getQ(queue).add(EncryptionService.enCrypt(xml, MessageService.getMessageKey(queue)));

		XMLObject message = new MessageServiceImpl(service).getMessage(queue, true, 1000);

		assertEquals("alice@example.com", message.getNodeText("/FROM"));
		assertEquals("hi", message.getNodeText("/content/x"));
	}
}
