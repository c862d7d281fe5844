package com.eldanex.apps;

import com.eldanex.base.service.IEvent;

/**
 * Events for communication between UI views.
 */
public interface ViewEvents extends IEvent
{
	/**
	 * The types of view events.
	 */
	public enum ViewEventType {
		QUICK_MESSAGE_ADDED,

		VIEW_CLOSED,

		SETPARAMS,

		CONTACT_SEARCH_CHANGED,

		CONTACT_ONLINE_FILTER_CHANGED,

		PROFILE_CLICKED,

		REFRESH,

		CHAT_CLEARED,

		CHAT_CLOSED,

		REFRESH_CHATS,

		ADDED,

		REMOVED,

		FILE_DND
	}
}
