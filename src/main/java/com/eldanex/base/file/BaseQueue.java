package com.eldanex.base.file;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named blocking queue of messages holding at most size entries; a message added to a full queue
 * is dropped. A higher priority is taken first, equal priorities in the order they came.
 */
public class BaseQueue
{
	private final String qname;
	private final int size;
	private final AtomicLong sequence = new AtomicLong(0);
	private final PriorityBlockingQueue<Entry> entries = new PriorityBlockingQueue<>();

	private static final class Entry implements Comparable<Entry>
	{
		final Object message;
		final int priority;
		final long seq;

		Entry(final Object message, final int priority, final long seq)
		{
			this.message = message;
			this.priority = priority;
			this.seq = seq;
		}

		public int compareTo(final Entry o)
		{
			return priority != o.priority ? Integer.compare(o.priority, priority) : Long.compare(seq, o.seq);
		}
	}

	public BaseQueue(final String qname, final int size)
	{
		this.qname = qname;
		this.size = size;
	}

	private static Object messageOf(final Entry e)
	{
		return e == null ? null : e.message;
	}

	/*
	 *	The next message, or null when the queue is empty.
	 */
	public Object get()throws Exception
	{
		return messageOf(entries.poll());
	}

	/*
	 *	Waits up to the duration; null when nothing came.
	 */
	public Object get(final long duration, final TimeUnit unit)throws Exception
	{
		return messageOf(entries.poll(duration, unit));
	}

	public Object getUntilAvailable()throws Exception
	{
		return entries.take().message;
	}

	public void add(final Object m)
	{
		add(m, 0);
	}

	public synchronized void add(final Object m, final int priority)
	{
		if(entries.size() < size)
			entries.add(new Entry(m, priority, sequence.incrementAndGet()));
	}

	public void close()
	{
		entries.clear();
	}

	public int size()
	{
		return entries.size();
	}

	public void print()
	{
		System.out.println("Queue " + qname + ": " + entries.size() + " of " + size);
	}

	public boolean contains(final Object msg)
	{
		for(final Entry e : entries)
			if(e.message.equals(msg))
				return true;
		return false;
	}
}
