package com.eldanex.base.file;

import com.eldanex.base.util.Queue;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named message queues of this server, created on first use: one per device queue name that
 * messages are posted to and long-polled from.
 */
public class MessageQueueManager
{
	private static final int QUEUE_SIZE = 1000;
	private final Map<String, Queue> queues = new ConcurrentHashMap<>();

	public Queue getQ(final String qName)throws Exception
	{
		return queues.computeIfAbsent(qName, n -> new Queue(n, QUEUE_SIZE));
	}

	public Collection getQueues()
	{
		return queues.values();
	}

	public void close()
	{
		for(final Queue q : queues.values())
			q.close();
		queues.clear();
	}
}
