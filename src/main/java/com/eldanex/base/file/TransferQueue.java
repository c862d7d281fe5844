package com.eldanex.base.file;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.util.TransferBean;
import com.eldanex.base.util.Xfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest transfers, one TransferBean per transfer key, at most maxItems (the oldest goes
 * first). Fed by the XFERSTARTED and XFERPROGRESSCHANGED events that each Xfer publishes; the
 * handler hears of every change.
 */
public class TransferQueue implements ICallback<IEvent.EVENT, Object>
{
	private final Map<String, TransferBean> items;
	private ICallback<IEvent.EVENT, TransferBean> handler;

	public TransferQueue(final int maxItems)
	{
		items = new LinkedHashMap<String, TransferBean>() {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, TransferBean> eldest)
			{
				return size() > maxItems;
			}
		};
	}

	public void setHandler(final ICallback<IEvent.EVENT, TransferBean> handler)
	{
		this.handler = handler;
	}

	public void start()
	{
		EventService.subscribe(IEvent.EVENT.XFERSTARTED, this);
		EventService.subscribe(IEvent.EVENT.XFERPROGRESSCHANGED, this);
	}

	public void stop()
	{
		EventService.unSubscribe(IEvent.EVENT.XFERSTARTED, this);
		EventService.unSubscribe(IEvent.EVENT.XFERPROGRESSCHANGED, this);
	}

	public void handleEvent(final IEvent.EVENT event, final Object source)
	{
		if(!(source instanceof Xfer))
			return;
		TransferBean bean = new TransferBean((Xfer)source);
		synchronized(items)
		{
			final TransferBean known = items.get(bean.transferKey());
			if(known != null)
			{
				known.update((Xfer)source);
				bean = known;
			}else
				items.put(bean.transferKey(), bean);
		}
		if(handler != null)
			handler.handleEvent(event, bean);
	}

	public Collection<TransferBean> getItems()
	{
		synchronized(items)
		{
			return new ArrayList<>(items.values());
		}
	}

	public Collection<TransferBean> getReverse()
	{
		final List<TransferBean> list = (List<TransferBean>)getItems();
		Collections.reverse(list);
		return list;
	}

	public void clear()
	{
		synchronized(items)
		{
			items.clear();
		}
	}

	public int getInProgressCount()
	{
		int count = 0;
		for(final TransferBean bean : getItems())
		{
			final Xfer x = bean.getXfer();
			if(!x.isDone() && (x.status == IFile.FILE_STATUS_SENDING || x.status == IFile.FILE_STATUS_RECEIVING))
				count++;
		}
		return count;
	}
}
