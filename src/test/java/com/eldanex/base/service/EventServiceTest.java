package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventServiceTest
{
	@Test
	void publishedEventReachesSubscriberUntilUnsubscribed() throws Exception
	{
		EventService.init();
		List<Object> received = new CopyOnWriteArrayList<>();
		CountDownLatch delivered = new CountDownLatch(1);
		ICallback<IEvent.EVENT, Object> callback = (event, data) -> {
			received.add(event + ":" + data);
			delivered.countDown();
		};
		EventService.subscribe(IEvent.EVENT.REFRESH, callback);
		EventService.publish(IEvent.EVENT.REFRESH, "a");
		EventService.publish(IEvent.EVENT.ADDED, "other type");
		assertTrue(delivered.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("REFRESH:a"), received);

		EventService.unSubscribe(IEvent.EVENT.REFRESH, callback);
		EventService.eventPublishSync(IEvent.EVENT.REFRESH, "b");
		assertEquals(List.of("REFRESH:a"), received);
	}
}
