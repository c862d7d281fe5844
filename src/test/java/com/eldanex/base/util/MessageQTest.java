package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageQTest {

	@Test
	void namedQueueHandsOutByPriorityThenOrderAndNullOnTimeout() throws Exception {
		Queue q = MessageQ.getInstance().getQ("device-q");
		assertSame(q, MessageQ.getInstance().getQ("device-q"));
		assertNull(q.get(50, TimeUnit.MILLISECONDS));

		q.add("first");
		q.add("urgent", 5);
		q.add("second");

		assertEquals("urgent", q.get());
		assertEquals("first", q.get(1, TimeUnit.SECONDS));
		assertEquals("second", q.getUntilAvailable());
		assertNull(q.get());
	}
}
