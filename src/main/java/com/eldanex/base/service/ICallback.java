package com.eldanex.base.service;

/**
 * Receives an event of type K with its data V (events of EventService, walks of FileService,
 * view events of the UI).
 */
public interface ICallback<K, V>
{
	public void handleEvent(K event, V data);
}
