package com.dalrovex.core.events;

import java.util.List;

/**
 * Receives the events of the providers it was started on.
 */
public interface EventListener {
	public void onEvent(List<Event> events);
}
